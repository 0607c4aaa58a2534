/*
 * Adapts AudioCacheListener to AudioCacheService: each status change for a URL goes unchanged to
 * the service's broadcastStatus, which turns it into a broadcast.
 */
package com.galvobex.mderadio;

/**
 * Passes the changes of state in the service's cache on to the screens as STATUS_CHANGE
 * broadcasts.
 */
final class ServiceCacheListener implements AudioCacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String url, CacheState status) {
		service.broadcastStatus(url, status);
	}
}
