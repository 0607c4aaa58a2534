/*
 * Forwards each cache status change, keyed by URL, to the receiver's service, which broadcasts it;
 * the listener keeps no state of its own.
 */
package com.galvobex.mderadio;

/**
 * Passes the changes of state in a cache that was just loaded on to the screens as STATUS_CHANGE
 * broadcasts of the service that took it.
 */
final class LoadedCacheListener implements AudioCacheListener {
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String url, CacheState status) {
		receiver.service.broadcastStatus(url, status);
	}
}
