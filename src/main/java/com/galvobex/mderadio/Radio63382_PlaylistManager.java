package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on a single worker thread. CANCEL is acted
 * on in onStartCommand on the main thread. The status is mirrored into SharedPreferences so the
 * static helpers can read it without an instance.
 */
public class Radio63382_PlaylistManager extends IntentService {
	// The last playlist loaded or expanded by the PlaylistManager.
	private static Playlist currentPlaylist;
    public static final String ACTION_CANCEL = "com.galvobex.mderadio.Radio63382.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.galvobex.mderadio.Radio63382.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.galvobex.mderadio.Radio63382.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.galvobex.mderadio.Radio63382.PlaylistManager.action.SAVE";
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Extra keys carry no per-class prefix, unlike the action and broadcast names.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.galvobex.mderadio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galvobex.mderadio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_SHARED_DATA = "com.galvobex.mderadio.Radio63382.PlaylistManager";
	public static final String PLAYLIST_SAVED_ACTION = "com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED_ACTION = "com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_ACTION = "com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.ERROR";
	/**
	 * Replaced by the worker thread and read from the main thread in onStartCommand and onDestroy
	 * to cancel the running task.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistFile playlistFile;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Convenience constructor to create an explicit worker thread to handle the
	 * tasks.
	 */
	public Radio63382_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio63382_PlaylistManager");
	}
	
	/**
	 * Returns the last Playlist loaded or expanded by the PlaylistManager.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the current playlist using the filename provided. This is run by
	 * the Radio63382_PlaylistManager service IntentService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent loading counts toward the file's age.
				long timeNow = System.currentTimeMillis();
				// Load the playlist. Stop if it was cancelled or failed while
				// loading.
				playlistFile.load(Radio63382_PlaylistManager.this, filename);
				// A cancel returns without setting a status; the caller decides from the cancel
				// flags what to report.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// The playlist is too old, don't load it. But note the playlist
				// doesn't expire unless maxAgeMilliseconds contains a value.
				long ageInMilliseconds = timeNow - playlistFile.timestamp;
				// With the default of 86,400,000 ms (24 h), a file stamped 25 h ago is 90,000,000
				// ms old and so STALE. A timestamp later than now gives a negative age and is also
				// STALE. Zero or a negative maximum disables expiry.
				if (maxAgeMilliseconds > 0
						&& (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
					// No playlist is returned, so the caller broadcasts PLAYLIST_NOT_LOADED with
					// STALE as its status.
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = playlistFile.readPlaylist(Radio63382_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// A file not found error signifies there is no playlist stored
				// yet, so set the status to "not found".
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null here makes the caller report STALE, NOT_FOUND or ERROR_LOADING unless a cancel flag
		// is set.
		return loadedPlaylist;
	}

	/**
	 * Attempts to load the saved PlaylistManager status. If the status cannot
	 * be loaded, returns PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Uses the caller's context, so any component can query the status without binding to the
		// service.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_DATA, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a Playlist using the filename provided. This is run by the
	 * Radio63382_PlaylistManager service IntentService.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(Radio63382_PlaylistManager.this, filename);
				// Status is SAVED before the broadcast, so receivers that query it see the result.
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(PLAYLIST_SAVED_ACTION);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		// Also reached after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	/**
	 * Sets and saves the PlaylistManager status.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_DATA, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously, so the static helpers see the new status before
				// any broadcast that follows; apply() would not guarantee this.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts status and any additional related information.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ERROR_ACTION);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Checks if the playlist manager service is in the process of expanding a
	 * playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value. It keeps the last status written by any instance, even one
		// destroyed before finishing.
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager service is in the process of loading or
	 * expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager service is in the process of saving or
	 * expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Called when the Android system first creates the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called by the system when the service is destroyed. Cancels any running
	 * playlist load or expansion.
	 */
	@Override
    public void onDestroy() {
		// As long as not currently saving the playlist to disk, cancel the
		// playlist file operation.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the playlist file above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A protected method used by the inherited IntentService.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Indicate that the playlist is being loaded...
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours when the extra is absent. Pass 0 or less to accept a
				// file of any age.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancel counts here, including one on an expander left from an earlier
					// EXPAND intent.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Indicate that the playlist has been loaded...
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(loadedPlaylist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Indicate that the playlist was not loaded...
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						notLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					// The Intent filename is invalid, so terminate the
					// playlist load attempt...
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Persisted before any check, so isExpanding is true until a later status replaces
				// it, even on an early failure.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlistToExpand != null) {
					// Expand the currently loaded playlist...
					playlistId = playlistToExpand.getId();
					// Each id defaults to 0 when the extra is absent. getStringArray then throws
					// Resources.NotFoundException, which is not caught here, so all four extras
					// must name string-array resources.
					final int fileArrayResourceId = intent
							.getIntExtra(Radio63382_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titleArrayResourceId = intent
							.getIntExtra(Radio63382_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionArrayResourceId = intent
							.getIntExtra(Radio63382_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackArrayResourceId = intent
							.getIntExtra(Radio63382_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent
							.getStringExtra(Radio63382_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(Radio63382_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									playlistToExpand.getId(),
									playlistToExpand.getName());
							if (expander != null) {
								String[] fileArray = resources
										.getStringArray(fileArrayResourceId);
								String[] titleArray = resources
										.getStringArray(titleArrayResourceId);
								String[] descriptionArray = resources
										.getStringArray(descriptionArrayResourceId);
								String[] trackTypeArray = resources
										.getStringArray(trackArrayResourceId);
								expandedPlaylist = expander
										.setDescription(playlistToExpand.getDescription())
										.addTracks(playlistToExpand.getTracks())
										.setCreated(playlistToExpand.getCreated())
										.setUpdated(playlistToExpand.getUpdated())
										.addTrackResources(fileArray, titleArray, descriptionArray, trackTypeArray)
										.build();
							}
						}
					}
					// If the expansion was cancelled, end the attempt...
					if (expander != null && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Indicate that the playlist has been expanded...
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}
						// Runs only after the expanded broadcast. Status then moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist,
									expandedPlaylistFilename);
						}
					} else if (!cancelled) {
						// The playlist expansion failed, so terminate the
						// attempt...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist, so quit with an error...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the input checks. While it holds, onDestroy leaves the
				// playlist file task running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds, possibly one loaded by an earlier
				// instance. Null gives ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles a cancel request immediately, before it is queued for the worker
	 * thread, by cancelling any running load or expansion and stopping the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent would queue the cancel behind the operation it
			// is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any current operations...
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// IntentService quits its queue on destroy, so intents still waiting are not
				// handled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
