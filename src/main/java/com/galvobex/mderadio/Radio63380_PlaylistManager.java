/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A LOAD reads a PlaylistFile, rejects it when older than a
 * maximum age, and publishes the result in the static currentPlaylist. An EXPAND rebuilds that
 * playlist with tracks taken from four string-array resources and can then save it, while a SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll progress through the static helpers
 * without a reference to the service. A CANCEL intent is caught in onStartCommand before it is
 * queued, and it flags the running file task and builder so the worker can stop early.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Radio63380_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by outside callers through getCurrentPlaylist and
     * setCurrentPlaylist; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist;
    /**
     * File task of the latest load or save. It is volatile because onStartCommand and onDestroy,
     * on the main thread, read it and mark it cancelled while the worker thread replaces it.
     */
    private volatile PlaylistFile store;
    /**
     * Builder of the latest EXPAND, kept so that a CANCEL or onDestroy can cancel it mid-build and
     * a later LOAD can notice that cancellation.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    public Radio63380_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio63380_PlaylistManager");
    }

    /**
     * Returns the playlist from the last successful LOAD or EXPAND, or whatever setCurrentPlaylist
     * stored; it is null until one of these has run.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads filename through a new PlaylistFile and returns its playlist only when the load was
     * neither cancelled nor failed and the file is young enough. Otherwise it returns null and
     * leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no
     * status here, so LOADING remains for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;

        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in its
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {

                    // Check if playlist file is too old

                    long ageMS = now - store.timestamp;
                    // A maxAgeMS of zero or less turns the age check off; otherwise the age must
                    // lie in 0..maxAgeMS, so a timestamp in the future also counts as stale.
                    // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                    // ms before now gives STALE and a null result, while one stamped 3,600,000 ms
                    // before gives FRESH.
                    if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
                        result = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus, so any component with a context can query
     * progress; UNKNOWN when nothing was ever stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus, or reader and writer would use
        // different files.
        final SharedPreferences prefs = ctx.getSharedPreferences("com.galvobex.mderadio.Radio63380.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String valueStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(valueStr);
        }

        return status;
    }

    /**
     * Lets callers supply the playlist that a following EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException instead ends in ERROR_SAVING and an
     * ERROR broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING must be recorded before the write starts, since onDestroy leaves the file
            // task running while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedPlaylist = true;
                    Intent intent = new Intent();
                    intent.setAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers both rejected arguments and a failed write, so each failure path sends exactly
        // one error broadcast.
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.galvobex.mderadio.Radio63380.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name as the reason; filename and
     * playlistId are added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These three helpers read the persisted status rather than the instance field, so they answer
     * from any component without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Do not cancel if it's in the process of saving to file!
        if (status != PlaylistStatus.SAVING) {
            // Setting the state directly marks the file task cancelled, which loadPlaylist and the
            // LOAD handler check through isCancelled.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, so an expansion is stopped even when a
        // save was requested after it.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galvobex.mderadio.Radio63380.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename also
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day; a caller can pass zero or a
                // negative value to accept a file of any age.
                final long maxAgeMS = intent.getLongExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation takes precedence over any result: a CANCEL during the load, a
                    // file task marked cancelled, or a builder left cancelled by an earlier EXPAND
                    // all turn the outcome into CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that a receiver calling
                            // getCurrentPlaylist sees the new playlist; status stays FRESH as set
                            // by loadPlaylist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                        }

                    } else {

                        // Failed to load
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why the load failed: STALE, NOT_FOUND
                        // or ERROR_LOADING from loadPlaylist.
                        playlistNotLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                // The four resource IDs default to 0 when their extras are absent; each one is
                // passed to Resources.getStringArray, which throws Resources.NotFoundException for
                // an ID it cannot find.
                final int filesResID = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResID = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
                // save is true only when SAVE_AFTER_EXPANDING is set and filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (playlist != null) {

                    // Get playlist ID so that it can be broadcasted in the event of error.

                    playlistId = playlist.getId();

                    // Checked before any resources are read, so a CANCEL received earlier stops
                    // this expansion before anything is built.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        Resources res = null;

                        if (playlist != null) {
                            res = getResources();
                        }

                        if (res != null) {
                            // The rebuilt playlist keeps the current playlist's id and name.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] names = res.getStringArray(titlesResID);
                                final String[] descr = res.getStringArray(descrResID);
                                final String[] types = res.getStringArray(trackTypesResID);

                                // Copies description, category, language and artwork from the
                                // current playlist, then adds one track per entry of the four
                                // parallel arrays; only the local reference is replaced here, not
                                // currentPlaylist.
                                playlist = expander.setDescription(playlist.getDescription()).setCategory(playlist.getCategory()).setLanguage(playlist.getLanguage()).setArtwork(playlist.getArtwork()).addTrackResources(files, names, descr, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A builder cancelled from the main thread during the build takes precedence,
                    // and the built playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after a successful build and before the broadcast, so
                        // receivers read the expanded playlist.
                        currentPlaylist = playlist;

                        expandedIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(expandedIntent);

                        // Saving runs after PLAYLIST_EXPANDED is sent, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Skipped when cancelled, because the cancelled branch above has already
                        // sent its CANCELLED_EXPANDING error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // no current playlist available to expand

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request instead of waiting its
        // turn.
        if (intent != null
                && "com.galvobex.mderadio.Radio63380.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flags are set before stopSelf so that the worker thread, reading these volatile
            // fields, notices the cancellation.
            cancelled = true;

            if (store != null) {
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
