/*
 * Runs playlist load, expand and save jobs in the background, one intent at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. A loaded or expanded
 * playlist goes into a static field shared by the whole process, so a later EXPAND or SAVE works
 * on whatever the last LOAD or EXPAND produced. Each status change is written both to an instance
 * field and to a private SharedPreferences file, so other components can read it through the
 * static getStatus helpers without a service instance. A CANCEL intent is caught in
 * onStartCommand, where it sets a flag and cancels the active file or builder task; the worker
 * checks these after each job.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63378_PlaylistManager extends IntentService {
	/**
	 * Process-wide current playlist: filled by a successful LOAD or EXPAND, read by EXPAND and
	 * SAVE.
	 */
	private static Playlist playlist = null;

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio63378_PlaylistManager.playlist = newPlaylist;
	}

	/**
	 * Volatile because these are written on the worker thread but read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistFile file = null;
	private volatile PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset, so every later job handled by this same instance is reported
	 * as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Reads the persisted status, not the instance field, so any context can query it; UNKNOWN is
	 * returned until the first setStatus. The stored text is parsed with valueOf, so it must be
	 * the exact name of a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.galvobex.mderadio.Radio63378.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio63378_PlaylistManager() {
		super("Radio63378_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file is not half written; load tasks are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {	// don't cancel a save!
			if ((file != null) && (file.isPending() || file.isRunning())) {
				file.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action string. Every branch ends with exactly one result broadcast
	 * (loaded, not loaded, expanded, saved or error) except CANCEL, which is already acted on in
	 * onStartCommand and is only dequeued here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.galvobex.mderadio.Radio63378.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
					// The default maximum age is 1*24*60*60*1000 = 86,400,000 ms, one day; it fits
					// in an int before being widened to long.
					long max_age_millisecs = intent.getLongExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000); 
					if ((filename != null) && !"".equals(filename)) {
						Playlist newPlaylist = loadPlaylist(filename, max_age_millisecs);
						// Cancellation takes priority over any result, so a playlist loaded just
						// before the cancel is discarded and is not made current. The builder
						// check covers a builder left over from an earlier EXPAND in this
						// instance.
						if (cancelled || ((file != null) && file.isCancelled()) || ((expander != null) && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null); 
						} else if (newPlaylist == null) {
							// The NOT_LOADED broadcast carries the status that loadPlaylist set,
							// for example NOT_FOUND, STALE or ERROR_LOADING, so the receiver can
							// tell why.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						} else if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								loadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.action.EXPAND".equals(action)) {
					// Expansion appends tracks named by four string-array resources to the current
					// playlist and builds a new one in its place.
					setStatus(PlaylistStatus.EXPANDING);
					Playlist newPlaylist = null;
					Playlist currentPlaylist = getCurrentPlaylist();
					if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						String playlistId = currentPlaylist.getId();
						// Missing resource-id extras default to 0.
						int files_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", 0);
						int titles_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptions_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int track_types_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
						// A null filename passes this test because only the empty string is
						// excluded; savePlaylist then rejects it and reports ERROR_SAVING.
						boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.getId());
							newPlaylist = null;
						} else if (currentPlaylist == null) {
							newPlaylist = null;
						} else {
							Resources resources = getResources();
							if (resources == null) {
								newPlaylist = null;
							} else {
								// The builder is stored in the field before the resources are read
								// so that a CANCEL arriving during the build can reach it.
								expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
								if (expander == null) {
									newPlaylist = null;
								} else {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(track_types_res_id);
									// Tracks and properties of the current playlist are added
									// before the resource tracks, and the result keeps the same
									// id, name and creation time.
									newPlaylist = expander.setName(currentPlaylist.getName())
														.setCreated(currentPlaylist.getCreated())
														.addTracks(currentPlaylist.getTracks())
														.addProperties(currentPlaylist.getProperties())
														.addTrackResources(files, titles, descriptions, trackTypes)
														.build();
								}
							}
						}
						// A cancelled builder wins over any result. The !cancelled test keeps an
						// early cancel, already reported above, from being broadcast a second time
						// as an error.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if ((newPlaylist == null) && !cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent expandIntent = new Intent();
								expandIntent.setAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								expandIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
								sendBroadcast(expandIntent);
							}
							// Saving runs only after the EXPANDED broadcast, so receivers hear of
							// the new playlist before the save outcome.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				} else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.action.SAVE".equals(action)) {
					// SAVING is set at once, before the input is checked, so onDestroy will not
					// cancel the file task of this job.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME"));
				} else if ("com.galvobex.mderadio.Radio63378.PlaylistManager.action.CANCEL".equals(action)) {
					// handled in onStartCommand
				}
			}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent handles queued
	 * intents one by one; catching CANCEL here lets it reach a job that is already running instead
	 * of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galvobex.mderadio.Radio63378.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (file != null) {
					file.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below, so it is also queued for
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough; every other path returns
	 * null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		file = new PlaylistFile();
		if (file != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long currentTime = System.currentTimeMillis(); 
				file.load(this, filename);
				if ((file.isCancelled()) || (file.hasFailed())) {
					// nothing loaded; a cancel is reported by the caller
					if (file.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long diffTime = currentTime - file.timestamp;
					// A maximum age of zero or less accepts any timestamp. Otherwise the age must
					// lie in [0, max]: with max 86,400,000 and a file written 3,600,000 ms
					// earlier, diffTime is 3,600,000 and the playlist is FRESH; a timestamp later
					// than currentTime gives a negative diffTime and STALE.
					if ((maxAgeMillisecs <= 0) || ((0 <= diffTime) && (diffTime <= maxAgeMillisecs))) {
						newPlaylist = file.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; SAVED and the saved broadcast follow
	 * only a save that threw no IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasSaved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			file = new PlaylistFile(playlist);
			if (file == null) {
				return;
			} else {
				try {
					file.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					hasSaved = true;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for rejected input or an IOException, so each failed save ends in ERROR_SAVING
		// and an error broadcast.
		if (hasSaved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so broadcastError and NOT_LOADED can read it. commit writes to disk
	 * before returning, so a getStatus call from another component sees the new value once this
	 * returns; it blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.galvobex.mderadio.Radio63378.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();	// This method will fail if data can't be saved to disk synchronously.
			}
		}
	}

	/**
	 * Uses the current status field as the reason, so setStatus must be called first; filename and
	 * playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

}
