/*
 * Applies the result of a cache load to the owning AudioCacheService. A LOADED, CANCELLED or ERROR
 * broadcast is acted on only when its file name equals the service's loadingFileName, so replies
 * for any other load are ignored. On LOADED the parcelled AudioCacheMap replaces the service's
 * cache and gets a LoadedCacheListener before the load is announced. Every handled outcome ends by
 * clearing loading and loadingFileName.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String intentAction = intent.getAction();	
		if("com.galvobex.mderadio.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			// A null name, or one that differs from the load in progress, changes no state.
			if(fileName != null && fileName.equals(service.loadingFileName))
			{
				service.loadedFileName = fileName;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.galvobex.mderadio.extra.AUDIO_CACHE");
				// Clearing a pending name equal to the one just loaded keeps the saver receiver
				// from loading it a second time after a save ends.
				if(fileName.equals(service.pendingFileName))
					service.pendingFileName = "";
				service.cache.setListener( new LoadedCacheListener(this) );
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFileName="";
			}
		}
		else if ("com.galvobex.mderadio.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			if(fileName != null && fileName.equals(service.loadingFileName) )
			{
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName="";
			}
		}
		else if ("com.galvobex.mderadio.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
		{
			String fileName = intent.getStringExtra( "com.galvobex.mderadio.extra.FILENAME" );
			if(fileName != null && fileName.equals(service.loadingFileName) )
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFileName="";
			}
		}
	}
}
