/*
 * Copies FileDownloader progress into the service's cache and re-broadcasts it under the service's
 * own actions. Every branch reads the source URL from FROM_URI and does nothing unless the URL is
 * non-empty and already an entry in service.cache, so downloads of unknown URLs are ignored.
 * DOWNLOADING and DOWNLOADED set the entry's state and forward the target path; DOWNLOADED also
 * marks the entry cached and passes on the autoplay flag. CANCELLED only records the state.
 */
package com.galvobex.mderadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		String intentAction = intent.getAction();
		
		if ("com.galvobex.mderadio.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI");
			if( url != null && url.length() > 0 && service.cache.contains( url ) )
			{
				String filePath = intent.getStringExtra(  "com.galvobex.mderadio.extra.TO_PATH" );
				service.cache.setStatus(url, CacheState.DOWNLOADING);
				service.broadcastDownloading(url,filePath);
			}
		}
		
		// This is a separate if rather than else-if; an intent has one action, so this branch and
		// the one above never both run.
		if ("com.galvobex.mderadio.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI");
			if(url != null && url.length() > 0 && service.cache.contains( url ) )
			{
				String filePath = intent.getStringExtra(  "com.galvobex.mderadio.extra.TO_PATH" );
				service.cache.setCached( url, true);
				service.cache.setStatus( url, CacheState.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra( "com.galvobex.mderadio.extra.AUTOPLAY", false);
				service.broadcastDownloaded(url, filePath, autoPlay);
			}
		}
		else if ("com.galvobex.mderadio.FileDownloader.broadcast.CANCELLED".equals(intentAction))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI");
			if(url != null && url.length() > 0 && service.cache.contains( url ) )
				service.cache.setStatus( url, CacheState.CANCELLED);
		}
		else if ("com.galvobex.mderadio.FileDownloader.broadcast.ERROR".equals(intentAction))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI");
			if(url != null && url.length() > 0 && service.cache.contains( url ) )
			{
				service.cache.setStatus( url, CacheState.ERROR);
				String error = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
				// A non-empty message is sent through broadcastFileError, which puts it in the
				// FILE extra; a missing or empty message gives the generic error instead.
				if(error != null && error.length() > 0)
					service.broadcastFileError(error);
				else
					service.broadcastError();
			}
		}
	}
}
