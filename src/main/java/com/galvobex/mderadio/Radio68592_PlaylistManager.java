package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Radio68592_PlaylistManager extends IntentService {
	/**
	 * The status is kept under the key "STATUS" in this preferences file, so readStatus can report
	 * it through any context, even when no instance of this service is alive. The name differs
	 * from the other manager's file, so the two statuses never mix.
	 */
	private static final String RADIO68592_PREFS = "com.galvobex.mderadio.Radio68592.PlaylistManager";

	/**
	 * Action and broadcast names are built on this class-specific prefix, so intents for this
	 * manager do not match the other manager's names.
	 */
	private static final String ACTION_PREFIX = "com.galvobex.mderadio.Radio68592.PlaylistManager.";

	// action to get a playlist from storage and make it the current
	// playlist
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	// action to save the current playlist to storage
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	// action to expand the current playlist
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	// action to cancel current activity
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	// broadcast sent after LOAD completed successfully
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	// broadcast sent after SAVE completed successfully
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	// broadcast sent after EXPAND completed successfully
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	// broadcast sent after LOAD failed to load a playlist
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	// broadcast sent after LOAD, SAVE or EXPAND encountered an error or
	// was cancelled
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * This prefix has no class-specific part, so extra keys are identical for both manager
	 * classes.
	 */
	private static final String EXTRA_PREFIX = "com.galvobex.mderadio.PlaylistManager.extra.";

	// resource id of a string array resource containing the track files
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	// resource id of a string array resource containing the track titles
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	// resource id of a string array resource containing the track
	// descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	// resource id of a string array resource containing the track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	// maximum age in milliseconds for a stored playlist to be considered
	// fresh, to be used with LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	// filename to be used with LOAD, SAVE and EXPAND, and provided with
	// broadcasts
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	// playlistId to be provided with broadcasts
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	// status to be provided with error broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	// whether an expanded playlist should be saved with the filename provided
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	// in-memory stash for the current playlist
	private static Playlist currentPlaylist;

	// in-memory stash for the status of the loading/saving/expanding task
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// task that loads and saves the playlist
	private volatile PlaylistFile store;
	// task that expands the playlist
	private volatile PlaylistBuilder expander;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Only a CANCEL sets cancelled, and nothing here
	 * sets it back, so it holds for every later intent this instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * @return a Playlist containing the previously set playlist; can be null
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives onDestroy and is shared by every instance; LOAD
		// and EXPAND replace it.
		return currentPlaylist;
	}

	/*
	 * private helper methods
	 */
	/**
	 * Synchronously loads a Playlist from storage if it is present and
	 * up-to-date.
	 *
	 * @param filename
	 *            of the file to load
	 * @param maxAgeInMillisecs
	 *            the maximum age for the loaded file to be considered not stale
	 * @return the Playlist loaded from storage, or null if the storage file
	 *         does not exist, is stale or an error occurred while loading it.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMillisecs) {
		// On return the status is STALE, FRESH, NOT_FOUND or ERROR_LOADING, or still LOADING when
		// the load was cancelled. The LOAD branch forwards that status in the NOT_LOADED
		// broadcast.
		Playlist playlist = null;

		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark it cancelled while it loads.
		store = new PlaylistFile();
		if (store != null) {
			// FileNotFoundException extends IOException, so its catch clause has to stay first or
			// the compiler rejects it as unreachable.
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();

				store.load(this, filename);
				// check for cancel or failure
				if (!(store.isCancelled() || store.hasFailed())) {
					final long age = now - store.timestamp;
					// when a maximum age is given, assume it's timed out if
					// file age < 0 or if it's older than the specified time
					final boolean timedOut = maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs);
					// Example: maxAge 86400000 and a file stamped 90000000 ms ago gives age >
					// maxAge, so STALE. A timestamp in the future gives age < 0, also STALE. A
					// maxAge of 0 or less accepts any age.
					if (timedOut) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is parsed; a stale one is never read.
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException exception) {
				// a missing file is simply a status, so no stack trace
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status of playlist tasks
	 *
	 * @param context
	 *            to use to lookup the shared preferences holding the status
	 *
	 * @return a PlaylistStatus representing the task status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// check if anything's in the status preference
		final SharedPreferences prefs = context.getSharedPreferences(
				RADIO68592_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name, e.g. after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param currentPlaylist
	 *            a Playlist containing the current playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio68592_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a Playlist to storage with a specified filename. Sends out a
	 * PLAYLIST_SAVED broadcast on success. If the playlist is null, the
	 * filename is invalid or saving fails, then broadcast an error.
	 *
	 * @param playlist
	 *            that will be saved
	 * @param filename
	 *            the Playlist is to be saved with
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING also covers saves started from EXPAND, and onDestroy leaves the store alone
			// while this status is set.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				// send broadcast
				setStatus(PlaylistStatus.SAVED);
				// SAVED is written before the broadcast, so a receiver calling readStatus sees
				// SAVED.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// reaching here means saving did not succeed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of playlist tasks, keeping it in memory and in shared
	 * preferences.
	 *
	 * @param status
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The in-memory value is set first because broadcastError reads this.status. commit()
		// writes synchronously, so the stored status is current before any following broadcast.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				RADIO68592_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts that loading, saving or expanding failed, returning the status
	 * and other attributes of what was being performed.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// EXTRA_STATUS carries this.status, so callers must call setStatus before this. Filename
		// and id are left out when null.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns whether or not the playlist manager is expanding, using the
	 * status held in shared preferences.
	 * 
	 * @param context
	 *            to use to lookup the shared preferences holding the status
	 * 
	 * @return true if the playlist is in the process of expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// The result is the last value setStatus wrote, which may come from an earlier process.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the playlist manager is loading or expanding,
	 * using the status held in shared preferences.
	 * 
	 * @param context
	 *            to use to lookup the shared preferences holding the status
	 * 
	 * @return true if the playlist is in the process of loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the playlist manager is saving or expanding,
	 * using the status held in shared preferences.
	 * 
	 * @param context
	 *            to use to lookup the shared preferences holding the status
	 * 
	 * @return true if the playlist is in the process of saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Radio68592_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Radio68592_PlaylistManager");
	}

	/*
	 * Service lifecycle methods
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish; a running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel tasks that are still running, unless saving
		if (this.status != PlaylistStatus.SAVING && this.store != null
				&& (this.store.isRunning() || this.store.isPending())) {
			this.store.state = TaskState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander
						.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService handles intents one at a time on one worker thread, so LOAD, EXPAND and SAVE
	 * never overlap. CANCEL also arrives here, after the intents queued before it, and does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// 24 × 60 × 60 × 1000 = 86400000 ms, one day, used when the intent has no max-age
				// extra.
				final long defaultMaxAge = DateUtils.DAY_IN_MILLIS;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						defaultMaxAge);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel wins even over a loaded playlist: it is not made current, and
					// CANCELLED_LOADING is broadcast instead.
					if (this.cancelled
							|| (this.store != null && this.store.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist get it.
							Radio68592_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						// the loading was not cancelled, but still could not
						// be completed
						final Intent broadcastIntent = new Intent();
						// NOT_LOADED rather than ERROR, with the status attached, lets receivers
						// tell a stale or missing file from a failure.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					// the loading could not be completed because the
					// filename is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works only on the static current playlist, so it needs an earlier LOAD or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Radio68592_PlaylistManager.getCurrentPlaylist();
				
				// report an error if there is no current playlist to expand
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Each id defaults to 0 when its extra is absent, and 0 is never a valid
					// resource id, so getStringArray throws Resources.NotFoundException; all four
					// ids must be sent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false));
					final Playlist expandedPlaylist;

					// A CANCEL received earlier stops the expansion before any builder is made.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());

						expandedPlaylist = null;
					} else if (playlist != null) {
						// create the PlaylistBuilder and pass in
						// the playlist to be expanded
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL on the main thread can call cancel()
							// on it during the build.
							this.expander = new PlaylistBuilder(playlist.getId(),
									playlist.getName());
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original id, name, description
								// and timestamps; the original tracks are passed in before the
								// resource tracks.
								expandedPlaylist = this.expander
										.setDescription(playlist.getDescription())
										.addTracks(playlist.getTracks())
										.setCreated(playlist.getCreated())
										.setUpdated(playlist.getUpdated())
										.addTrackResources(files,
												titles,
												descriptions,
												trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// The cancel check comes before the result check, so a build that finishes
					// after a cancel is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						// the expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							// notify that the expanded playlist is available
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							Radio68592_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());
							this.sendBroadcast(broadcastIntent);
							// Saving runs after the EXPANDED broadcast and overwrites EXPANDED
							// with SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					} else if (!this.cancelled) {
						// the expanding was not cancelled, but still could not
						// be completed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so the error has neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always writes the static current playlist; when it is null the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio68592_PlaylistManager.getCurrentPlaylist();

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * task that onHandleIntent is running now.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// signal to the service/task to cancel
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also drops queued intents that have not been handled yet.
				stopSelf();
			}
		}

		// CANCEL is still passed on, so it is queued and later reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
