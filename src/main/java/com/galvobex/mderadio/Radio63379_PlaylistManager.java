/*
 * Runs playlist load, expand and save jobs in the background, handling queued intents one by one
 * on the IntentService worker thread and reporting each result as a broadcast. A successful LOAD
 * or EXPAND replaces a static playlist shared across the process, which later EXPAND and SAVE jobs
 * read. Every status change is kept in an instance field and persisted to a private
 * SharedPreferences file, from which the static getStatus helpers answer without needing a running
 * instance. CANCEL is intercepted in onStartCommand on the main thread, where it raises a flag and
 * cancels the active file or builder task that the worker then checks.
 */
package com.galvobex.mderadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63379_PlaylistManager extends IntentService {
	/**
	 * Shared current playlist: written after a successful LOAD or EXPAND and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist playlist = null;

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio63379_PlaylistManager.playlist = newPlaylist;
	}

	/**
	 * Volatile since the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistFile file = null;
	private volatile PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by CANCEL it stays true, so later jobs in this instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Reads the status from preferences rather than from an instance, returning UNKNOWN before
	 * anything is stored; valueOf needs the stored text to match a constant name exactly.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.galvobex.mderadio.Radio63379.PlaylistManager", ContextWrapper.MODE_PRIVATE);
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

	public Radio63379_PlaylistManager() {
		super("Radio63379_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An active save is allowed to complete so the file is not left partly written; pending or
		// running loads are cancelled.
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
	 * Selects the job by action string; each job ends with one broadcast describing its result,
	 * while CANCEL has already been handled in onStartCommand and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.galvobex.mderadio.Radio63379.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
					// If no extra is given the limit is 86,400,000 ms, that is 1*24*60*60*1000,
					// one day.
					long max_age_millisecs = intent.getLongExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000); 
					if ((filename != null) && !"".equals(filename)) {
						Playlist newPlaylist = loadPlaylist(filename, max_age_millisecs);
						// A cancel beats any result, so a playlist read just before it is dropped
						// and not made current; the builder test also catches a builder kept from
						// an earlier EXPAND.
						if (cancelled || ((file != null) && file.isCancelled()) || ((expander != null) && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null); 
						} else if (newPlaylist == null) {
							// The status placed here comes from loadPlaylist (NOT_FOUND, STALE,
							// ERROR_LOADING and so on) and tells receivers why nothing was loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						} else if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");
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
				} else if ("com.galvobex.mderadio.Radio63379.PlaylistManager.action.EXPAND".equals(action)) {
					// Builds a new playlist from the current one plus tracks named in four
					// string-array resources, then makes it current.
					setStatus(PlaylistStatus.EXPANDING);
					Playlist newPlaylist = null;
					Playlist currentPlaylist = getCurrentPlaylist();
					if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						String playlistId = currentPlaylist.getId();
						// Each resource id falls back to 0 when its extra is absent.
						int files_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", 0);
						int titles_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptions_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int track_types_res_id = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
						// Only an empty filename is excluded, so a null one still allows saving
						// here; savePlaylist then refuses it and reports ERROR_SAVING.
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
								// Storing the builder in the field before the arrays are read lets
								// a CANCEL during the build reach it.
								expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
								if (expander == null) {
									newPlaylist = null;
								} else {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(track_types_res_id);
									// The current tracks and properties are added before the
									// resource tracks; id, name and creation time are carried
									// over.
									newPlaylist = expander.setName(currentPlaylist.getName())
														.setCreated(currentPlaylist.getCreated())
														.addTracks(currentPlaylist.getTracks())
														.addProperties(currentPlaylist.getProperties())
														.addTrackResources(files, titles, descriptions, trackTypes)
														.build();
								}
							}
						}
						// A cancelled builder takes precedence. The !cancelled condition stops an
						// early cancel, already broadcast above, from being sent again as an
						// error.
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
								expandIntent.setAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								expandIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
								sendBroadcast(expandIntent);
							}
							// The save follows the EXPANDED broadcast, so receivers learn of the
							// new playlist first.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				} else if ("com.galvobex.mderadio.Radio63379.PlaylistManager.action.SAVE".equals(action)) {
					// SAVING is written before validation so that onDestroy leaves this job's file
					// task alone.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME"));
				} else if ("com.galvobex.mderadio.Radio63379.PlaylistManager.action.CANCEL".equals(action)) {
					// handled in onStartCommand
				}
			}
	}

	/**
	 * Called on the main thread as each intent arrives, unlike onHandleIntent, which waits its
	 * turn; handling CANCEL here lets it stop a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galvobex.mderadio.Radio63379.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (file != null) {
					file.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below and is queued, reaching onHandleIntent,
				// which does nothing with CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gives back a playlist only for a successful, fresh enough load; any other outcome returns
	 * null with the cause recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		file = new PlaylistFile();
		if (file != null) {
			try {
				// Sampled before loading, so the age is taken relative to the start of the load.
				long currentTime = System.currentTimeMillis(); 
				file.load(this, filename);
				if ((file.isCancelled()) || (file.hasFailed())) {
					// nothing loaded; a cancel is reported by the caller
					if (file.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long diffTime = currentTime - file.timestamp;
					// Zero or a negative maximum accepts any age. Otherwise 0 <= age <= max is
					// needed: a file written 7,200,000 ms ago with max 86,400,000 is FRESH, one
					// written 90,000,000 ms ago is STALE, and a timestamp in the future also
					// counts as STALE.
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
	 * Saves only a non-null playlist to a non-empty filename; success means save threw no
	 * IOException, after which SAVED is set and broadcast.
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
					savedIntent.setAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Invalid input and IOException both end here, giving ERROR_SAVING and an error broadcast.
		if (hasSaved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, which broadcastError and the NOT_LOADED intent read. commit is
	 * synchronous, so other components calling getStatus see the value once this returns; only the
	 * worker thread waits.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.galvobex.mderadio.Radio63379.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();	// This method will fail if data can't be saved to disk synchronously.
			}
		}
	}

	/**
	 * Reports the current status field as the reason, so setStatus has to come first; filename and
	 * playlist id are included only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.ERROR");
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
