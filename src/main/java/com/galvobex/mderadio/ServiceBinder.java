/*
 * Wraps a service in a Binder, so a client bound in the same process can call getService and cast
 * the result to the concrete service.
 */
package com.galvobex.mderadio;

import android.app.Service;
import android.os.Binder;

/**
 * What AudioService and AudioCacheService return from onBind: the bound screen takes the service
 * itself from it, as both run in the app's process.
 */
public final class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
