/*
 * Handles the outcome of a cache save for AudioCacheService. SAVED, CANCELLED and ERROR broadcasts
 * count only when their file name equals savingFileName. Each then broadcasts the matching service
 * event, clears saving and savingFileName, and loads any pendingFileName. requestCache relies on
 * this: it stores the new name as pending and saves the current cache first, so the switch to the
 * other cache file happens here whether the save succeeded, was cancelled or failed.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		String intentAction = intent.getAction();
		
		if ("com.galvobex.mderadio.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			if(fileName != null && fileName.equals(service.savingFileName) )
			{
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName="";
				
				// A null or empty pending name means no switch was requested, so nothing is
				// loaded.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					// loadCache already clears a pending name it starts; this also clears it when
					// loadCache skipped the request, for example because that name is already
					// loading.
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.galvobex.mderadio.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			if(fileName != null && fileName.equals(service.savingFileName) )
			{
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName="";
				
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.galvobex.mderadio.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			if(fileName != null && fileName.equals(service.savingFileName) )
			{
				service.broadcastError();
				service.saving = false;
				service.savingFileName="";
				
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
