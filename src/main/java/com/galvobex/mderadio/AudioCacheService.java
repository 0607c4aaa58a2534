/*
 * Keeps the audio cache of URL entries and answers the AudioCache calls by delegating to it,
 * returning empty defaults once the cache is null. Loading, saving and downloading run in
 * AudioCacheLoader, AudioCacheSaver and FileDownloader, started by intent. Their reply broadcasts
 * reach the three receivers registered in onCreate, which update this service's package-private
 * fields and re-broadcast under AudioCache actions. The loading and saving flag/name pairs,
 * loadedFileName and pendingFileName are that shared state; requestCache saves the current file
 * before loading a different one. onDestroy unregisters the receivers, saves the loaded cache and
 * drops it.
 */
package com.galvobex.mderadio;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
		
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Set with savingFileName by startSave and cleared by the saver receiver or onDestroy; a save
	 * under the recorded name is not started again meanwhile.
	 */
	boolean saving;
	String savingFileName;
	
	/**
	 * Set with loadingFileName by loadCache; the loader receiver ignores any reply whose file name
	 * differs from loadingFileName.
	 */
	boolean loading;
	String loadingFileName;
	/**
	 * Name of the file the current cache came from, empty until a load succeeds; requestCache uses
	 * it to choose between loading directly and saving first.
	 */
	String loadedFileName="";
	/**
	 * File to load once the running save ends; empty means none.
	 */
	String pendingFileName="";
	
	/**
	 * Starts as an empty map so calls work before any load; the loader receiver replaces it and
	 * onDestroy sets it to null, which is why every delegate checks for null.
	 */
	AudioCache cache = new AudioCacheMap();
	AudioCacheListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * The getters forward to cache and return an empty string, CacheItem.empty(), CacheState.NONE
	 * or false when it is null.
	 */
	@Override
	public final String getFileName( String url )
	{
		return cache != null ? cache.getFileName( url ) : "";
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final CacheItem getItem( String url )
	{
		return cache != null ? cache.getItem( url ) : CacheItem.empty();
	}
	
	@Override
	public final CacheState getStatus( String url )
	{
		return cache != null ? cache.getStatus( url ) : CacheState.NONE;
	}

	@Override
	public final String createFilePath( String url )
	{
		return cache != null ? cache.createFilePath(url) : "";
	}

	@Override
	public final boolean contains(String url) 
	{
		return cache != null ? cache.contains( url ) : false;
	}
	
	@Override
	public final String getFilePath(String url)
	{
		return cache != null ? cache.getFilePath( url ) : "";
	}

	@Override
	public final boolean isCached(String url) 
	{
		return cache != null ? cache.isCached( url ) : false;
	}
	
	/**
	 * The setters likewise forward and do nothing once the cache is null.
	 */
	@Override
	public final void setProgressState(String url, int progress, CacheState state) 
	{
		if(cache != null)
			cache.setProgressState(url, progress,state);
	}
	
	@Override
	public final void setStatus(String url, CacheState state) 
	{
		if(cache != null) cache.setStatus(url, state);
	}
	
	/**
	 * Only stored here; the cache itself reports to the ServiceCacheListener attached in onCreate.
	 */
	@Override
	public final void setListener(AudioCacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setFilePath(String url, String filePath) 
	{
		if(cache != null) cache.setFilePath( url, filePath);
	}
	
	@Override
	public final void setCached(String url, boolean cached) 
	{
		if(cache != null) cache.setCached( url, cached);
	}

	@Override
	public final void setProgress(String url, int progress)
	{
		if(cache != null) cache.setProgress( url, progress);
	}
	
	/**
	 * Starts AudioCacheLoader for fileName and records it as the load in progress for the loader
	 * receiver to match. Null or empty names, a null cache, or a name already loading are skipped.
	 */
	final void loadCache( String fileName )
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( this.loadingFileName ))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.galvobex.mderadio.extra.FILENAME", fileName);
			loading = true;
			this.loadingFileName = fileName;
			startService(i);
			// The pending file is now loading, so it stops being pending and a later save reply
			// will not load it again.
			if(fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * Parcels the current cache, cast to AudioCacheMap, to AudioCacheSaver under fileName and
	 * records the save in progress.
	 */
	private void startSave( String fileName )
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName))
		{
			Intent i = new Intent( this, AudioCacheSaver.class);
			i.putExtra( "com.galvobex.mderadio.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			i.putExtra( "com.galvobex.mderadio.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(i);
		}
	}
	
	/**
	 * Makes fileName the active cache file. Example: with nothing loaded, requestCache("a") loads
	 * a at once; requestCache("b") then sets b pending and saves a, and the saver receiver loads b
	 * when that save ends; requestCache("a") again only drops any pending switch.
	 */
	public final void requestCache( String fileName )
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache( fileName );
			}
			else if(!fileName.equals(loadedFileName))
			{
				// save the current cache first; the pending one is loaded when saving ends
				pendingFileName = fileName;
				startSave(loadedFileName);
			}
			else if(fileName.equals(loadedFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	final void broadcastStatus( String url, CacheState status )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.STATUS_CHANGE" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name string.
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.STATUS", status.name() );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILE", url );
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The three error broadcasts share the ERROR action and differ only in extras; this one sends
	 * an empty FILE.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.ERROR" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILE", "" );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastErrorMessage(String path, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.ERROR" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.ERROR_MESSAGE", message );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILE", path );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDeleted(String url, String filePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.DELETED" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FROM_URI", url );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.TO_PATH", filePath );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloading(String url, String path) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.DOWNLOADING" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FROM_URI", url );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.TO_PATH", path );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloaded(String url, String path, boolean autoplay)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FROM_URI", url );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.TO_PATH", path );
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.AUTOPLAY", autoplay );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastFileError(String path ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.ERROR" );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILE", path );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastSaved( String fileName ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILENAME", fileName );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastLoaded( String fileName ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILENAME", fileName );
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled( String fileName ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.galvobex.mderadio.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FILENAME", fileName );
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns true when the file is reported as already cached or handed to FileDownloader, and
	 * false for a null cache, an empty URL or no network.
	 */
	public final boolean download( String url, boolean force, boolean autoplay )
	{
		if(cache != null && url != null && url.length() > 0)
		{
			// a cached file that still exists is reported instead of downloaded again
			if( !force && cache.isCached( url ) )
			{
				String filePath = cache.getFilePath( url );
				if(new File(filePath).exists())
				{	
					this.cache.setStatus(url, CacheState.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.galvobex.mderadio.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra( "com.galvobex.mderadio.extra.FROM_URI", url );
					broadcastIntent.putExtra( "com.galvobex.mderadio.extra.TO_PATH", filePath );
					broadcastIntent.putExtra( "com.galvobex.mderadio.extra.AUTOPLAY", autoplay );
					sendBroadcast(broadcastIntent);	
					return true;
				}
			}
			
			// An offline request changes no state and returns false.
			if(NetworkUtils.isOnline())
			{
				// QUEUED holds until the downloader's DOWNLOADING broadcast replaces it;
				// cancelDownload leaves entries in this state alone.
				this.cache.setStatus(url, CacheState.QUEUED);
				
				File cacheDir = new File(cache.getCacheDirPath());
				cacheDir.mkdirs();
				
				String filePath = this.cache.createFilePath( url );
				this.cache.setFilePath( url, filePath);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra( "com.galvobex.mderadio.extra.FROM_URI",	url );
				i.putExtra( "com.galvobex.mderadio.extra.TO_PATH", cache.getFilePath( url ) );
				i.putExtra( "com.galvobex.mderadio.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra( "com.galvobex.mderadio.extra.AUTOPLAY", autoplay);
				i.putExtra( "com.galvobex.mderadio.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				i.putStringArrayListExtra("com.galvobex.mderadio.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only an entry in DOWNLOADING gets a CANCEL request; its state changes later, when the
	 * downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String url)
	{
		if( cache == null || url == null || url.length() <= 0 )
			return;

		CacheState state = cache.getStatus(url);
		if(state == CacheState.QUEUED)
			return;
				
		if(state == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent( "com.galvobex.mderadio.FileDownloader.action.CANCEL", null, this, FileDownloader.class );
			intent.putExtra("com.galvobex.mderadio.extra.FROM_URI", url);
			startService(intent);
		}
	}
	
	/**
	 * Returns true for any cached entry, even when its path is empty and nothing is done. An
	 * existing file is removed in the background by FileDeleteRunnable; a missing file only resets
	 * the entry to not cached and READY.
	 */
	public final boolean deleteCache( String url )
	{
		if( cache == null || url == null || url.length() <= 0)
			return false;
		
		if( cache.isCached( url ))
		{
			String filePath = cache.getFilePath( url );
			if(filePath != null && filePath.length() > 0)
			{
				if(new File(filePath).exists())
				{
					new BackgroundTask( new FileDeleteRunnable(this,url,filePath)).execute(filePath);
				}
				else
				{	
					this.cache.setCached(url,false);
					this.cache.setStatus(url, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
		
	/**
	 * Each receiver is created and registered only if absent, and its progress fields are reset,
	 * so the service starts with no save or load outstanding.
	 */
	@Override
	public void onCreate()
	{
		NetworkUtils.setContext(this);
		// A null or EMPTY cache is replaced by a fresh map so the receivers and delegates have a
		// real cache to update.
		if(cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap();
				
		cache.setListener(new ServiceCacheListener(AudioCacheService.this));
		
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.galvobex.mderadio.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.galvobex.mderadio.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.galvobex.mderadio.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.galvobex.mderadio.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.galvobex.mderadio.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.galvobex.mderadio.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.galvobex.mderadio.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFileName="";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.galvobex.mderadio.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.galvobex.mderadio.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.galvobex.mderadio.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName="";
			}
		}
	}
		
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so its reply is not handled here and
		// no pending file is loaded.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName="";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName="";
		}
		
		// Runs while cache is still set so the current map can be parcelled; an empty
		// loadedFileName makes startSave do nothing, so no file is written unless a load
		// succeeded.
		startSave(loadedFileName);
		
		if(cache != null)
			cache.setListener( null);
		
		cache = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}
		
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	/**
	 * START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to the default file name;
	 * LOAD_CACHE calls loadCache directly and, unlike requestCache, does not save the current
	 * cache first. DOWNLOAD passes OVERWRITE as download's force argument.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		String intentAction = intent.getAction();
		if(intentAction.equals("com.galvobex.mderadio.AudioCache.action.START"))
		{}
		else if(intentAction.equals( "com.galvobex.mderadio.AudioCache.action.SAVE_CACHE" ))
		{
			String cacheName = intent.getStringExtra("com.galvobex.mderadio.extra.FILENAME");
			if(cacheName == null || cacheName.length() == 0)
				cacheName = "com.galvobex.mderadio_cache.dat";
			startSave( cacheName );
		}
		else if(intentAction.equals( "com.galvobex.mderadio.AudioCache.action.LOAD_CACHE" ))
		{
			String cacheName = intent.getStringExtra("com.galvobex.mderadio.extra.FILENAME");
			if(cacheName == null || cacheName.length() == 0)
				cacheName = "com.galvobex.mderadio_cache.dat";
			loadCache( cacheName );
		}
		else if(intentAction.equals( "com.galvobex.mderadio.AudioCache.action.SET_ITEM" ))
		{}
		else if(intentAction.equals( "com.galvobex.mderadio.AudioCache.action.DOWNLOAD" ))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.galvobex.mderadio.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.galvobex.mderadio.extra.AUTOPLAY", false );
			download( url, overwrite, autoplay );
		}
		else if(intentAction.equals( "com.galvobex.mderadio.AudioCache.action.DELETE" ))
		{
			String url = intent.getStringExtra( "com.galvobex.mderadio.extra.FROM_URI" );
			deleteCache( url );
		}
		// START_NOT_STICKY keeps the system from recreating the service after killing it unless
		// start intents are pending.
		return START_NOT_STICKY;
	}
	
}
