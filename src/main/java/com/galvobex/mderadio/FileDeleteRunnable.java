/*
 * Updates the track's entry through AudioCacheService and reports the outcome through it.
 */
package com.galvobex.mderadio;

import java.io.File;

/**
 * Deletes a track's cached file, marks the track as no longer cached and broadcasts DELETED; a
 * file that can't be deleted gives an ERROR with a message.
 */
final class FileDeleteRunnable implements Runnable {
	private final AudioCacheService service;
	private final String url;
	private final String filePath;

	FileDeleteRunnable(AudioCacheService service, String url, String filePath) {
		this.service = service;
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		File file = new File(filePath);
		// A file that is already gone counts as deleted: delete() returns false and so does
		// exists(), so the entry is still reset.
		if (file.delete() || !file.exists()) {
			service.setCached(url, false);
			service.setStatus(url, CacheState.READY);
			service.broadcastDeleted(url, filePath);
		} else {
			service.broadcastErrorMessage(filePath, "Can't delete " + filePath);
		}
	}
}
