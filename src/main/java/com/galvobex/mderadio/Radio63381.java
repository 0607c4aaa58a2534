/*
 * Activity for one radio station. It lists the station's playlist, shows play, pause and stop
 * controls with a title and elapsed time, and drives playback by sending start intents to
 * AudioService while also binding to it. The playlist comes straight from resource arrays, or,
 * when it is expandable, from the playlist manager service, whose load and expand results are
 * applied by Radio63381$PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters them. Package-private fields are
 * shared with the receivers and helper classes that take the activity in their constructors.
 */
package com.galvobex.mderadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio63381 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_FILE_ERROR = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Keys for the track info fields that onSaveInstanceState stores and onCreate reads back.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Keys for the refresh-progress, expansion and title state in the saved instance bundle.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LIST_STATE = "listState";

    /**
     * Age limit passed to loadPlaylist: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long PLAYLIST_MAX_AGE = 1000L * 60 * 60 * 24; // 24 hours
    /**
     * Preference keys under which savePlaybackState records the playlist's playback state name and
     * its current index.
     */
    private static final String PLAYLIST_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";

    static boolean enableLogging = true;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the spinner. Kept across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for a fresh create; refreshList uses it to decide once whether to auto-play track
     * 0, then clears it.
     */
    boolean needsListRefresh;
    /**
     * Whether the track info dialog is open; restored in onCreate and used to decide whether to
     * save the dialog's scroll position.
     */
    boolean showingTrackInfo;
    boolean blinkOn = false;
    boolean serviceBound = false;
    boolean cacheBound;

    /**
     * Set as soon as bindService is called, before the connection reports back, so onStart does
     * not bind twice; onStop unbinds when this or serviceBound is set, and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu entries onCreateContextMenu adds and whether
     * the options menu keeps a share provider; only shareEnabled starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
    /**
     * List scroll state from the saved bundle, held until onResume applies and clears it.
     */
    private Parcelable listState;
    /**
     * The refresh menu item while the menu keeps it, else null; its action view shows the spinner.
     */
    private MenuItem refreshItem;

    /**
     * Track info shown in the dialog, kept across recreation; trackInfoScrollY is the dialog's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; saved so the lookup can be run again after
     * recreation.
     */
    AudioItem trackInfoItem;
    Playlist playlist;
    /**
     * Action bar color id; -1 means it has not yet been read from MenuHelper.
     */
    int themeId = -1;
    AudioService audioService;
    /**
     * Last text given to setTrackTitle; the receivers compare it against no_track, and it is saved
     * across recreation.
     */
    String statusText;
    /**
     * Added to a list position to get a playlist index, both for clicks and for context menu
     * items.
     */
    private int firstTrackOffset;
    AudioCacheService audioCacheService;
    /**
     * Info lookup started by onPrepareDialog; onDestroy cancels it.
     */
    LoadTask pendingTask;
    BackgroundTask backgroundJob;
    private Radio63381CacheSyncTask cacheSyncTask;

    private Radio63381$AudioServiceReceiver audioServiceReceiver;
    private Radio63381$SetRingtoneReceiver ringtoneReceiver;
    private Radio63381$PlaylistManagerReceiver playlistManagerReceiver;

    TextView timeCurrentView;
    SeekBar seekBar;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound to the looper of the thread that constructs the activity; used to post track info
     * error handling.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection = new Radio63381ServiceConnection(this);
    private Toast toast = null;
    private ServiceConnection audioCacheConnection = new Radio63381CacheServiceConnection(this);
    /**
     * Blinks the elapsed time while paused; the receivers call startBlinking and stopBlinking.
     */
    ProgressController progressTimer = new ProgressController(new Radio63381BlinkRunnable(this));
    /**
     * updateNowPlayingUi posts this to run one second later while audio is playing.
     */
    Runnable positionUpdater = new Radio63381ProgressRunnable(this);

    /**
     * Builds the listening_to text for an item: the title, with any artist, album and year in
     * parentheses separated by commas, then the URI when the item asks for it. For example, title
     * Song with no artist, album Live and year 1999 gives Song (Live, 1999). Without a title only
     * the URI is used. A null item, or one with no title and no URI, gives an empty text, which
     * still goes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // With a title present, the URI follows after a space.
                if (item.shouldShowUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            }
            else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has a
     * phone; each failed check shows a toast. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only
                        // PHONE_TYPE_NONE blocks, and only for TYPE_RINGTONE, so notification and
                        // alarm sounds still go through.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit in
     * milliseconds; the receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the
     * matching broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galvobex.mderadio.Radio63381.PlaylistManager.action.LOAD", null, this,
                Radio63381_PlaylistManager.class);
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63381_playlist.json");
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the scroll position that savePlaybackState stored. On the first refresh after a fresh
     * create, with the service bound, track 0 starts in two cases: when the service says playback
     * should start, or when a start was requested while the service holds some other playlist.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63381));
            }
            else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Defaults of 0 put the list at its top when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On a fresh start, begin playing the first track unless the service is busy with this playlist.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads shouldStartPlayback() ||
                // (wasStartRequested() && !isServicePlaylist).
                if (audioService.shouldStartPlayback() || audioService.wasStartRequested() && !isServicePlaylist) {
                    playTrack(0);
                }
                // Cleared only once the service is available, so a refresh before binding keeps
                // the chance to auto-play.
                needsListRefresh = false;
            }
        }
    }

    /**
     * Sets the order on both the activity's playlist and the service's, which may be separate
     * instances. The mode's name is then stored under PLAYLIST_MODE in the shared AudioActivity
     * preferences; commit writes synchronously. A null or empty message shows no toast.
     */
    private void applyPlaybackOrder(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the pattern of applyPlaybackOrder, but for repeat: the service gets the mode through
     * setRepeatMode rather than through its playlist, and the name is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text on screen instead of
     * queueing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when asked for playing and the service
     * holds this playlist, so playback of another playlist leaves play showing here.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the URI is non-empty and the cache file for that URI
     * exists on disk.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes trackIndex current, hands the playlist to the service with resume disabled, and sends
     * a play intent carrying the index. The list adapter must already be set, since the item is
     * read from it; nothing is sent when the item or the service is missing.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncState();
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again; this also lets
            // updateNowPlayingUi set the title.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service
     * holds a different instance of the same playlist, its current index is kept if it still
     * points at the item being played. Otherwise that item is looked up in newPlaylist, first as
     * an equal item and then by URI, and the result is applied only when it is a valid index. For
     * example, if index 3 points at item X while the service plays Y, newPlaylist.indexOf(Y) is
     * used. If the service holds another playlist, the method returns and the service keeps its
     * own.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Don't do this check unless the playlists are different
                // instances.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // An item wasn't selected or the item selected in the
                            // older playlist differs from the current item; try to
                            // find the item, or one with the same URI, in the newer
                            // playlist.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes on the service's playback state, so both report the same
                // state.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Also reached when the service had no playlist; in that case it simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.syncState();
        }
    }

    /**
     * Updates the elapsed time text, looking the view up on first use; a layout without that view
     * is ignored.
     */
    void setElapsedText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Stores the text in statusText even when the title view is missing, so the value still
     * reaches the receivers' checks and the saved state.
     */
    void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requests a rebuild of the playlist from the station's resource arrays. First, a playlist
     * with the station id and current modes, but no tracks set, is placed in the manager's static
     * slot. Then the EXPAND intent carries the resource ids, the file name and a save-after flag,
     * and the refresh spinner is shown until the receiver hides it. If the builder returns null,
     * the list is refreshed with the existing playlist instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.galvobex.mderadio.Radio63381.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio63381_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setId("Radio63381/radio_playlist_357615_10265_63381")
                .setExpansionMode(ExpansionMode.AUTOMATIC).setPlaylistMode(currentPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName())
                .build();
        if (newPlaylist != null) {
            Radio63381_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio63381_track_files);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio63381_track_titles);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio63381_track_descriptions);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio63381_track_types);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63381_playlist.json");
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode currentPlaybackOrder() {
        // The playlist's order, else the service's, else sequential.
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list scroll as the first visible position plus the pixel top of its row, which
     * refreshList passes to setSelectionFromTop. For example, a list scrolled so that row 4 sits
     * 12 px above the top saves 4 and -12. The playlist's state name and current index are saved
     * too.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no child row, so the offset defaults to 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString(PLAYLIST_STATE, playlist.getPlaybackState().name());
                    editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this playlist, compared with isSamePlaylist rather than by
     * instance; it does not mean audio is playing.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Picks the share text in this order: the service's now-playing text (skipping no_track) plus
     * the URI when allowed; then the playlist's current item through describeTrack; and, when both
     * give nothing, listening to the station name.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShowUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, MenuHelper.getStationName(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Puts the indeterminate progress layout in place of the refresh item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // Show the progress once the refresh action exists.
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu build does not bring the
     * spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only while it holds this
     * playlist. The title is set only when the view reference was cleared, as after playTrack or
     * onStop. A position of -1 shows 0:00. While playing, positionUpdater is posted to run one
     * second later.
     */
    final void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist must be placed in the manager's static slot before the SAVE intent is sent,
     * since the intent carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.galvobex.mderadio.Radio63381.PlaylistManager.action.SAVE", null, this,
                Radio63381_PlaylistManager.class);
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63381_playlist.json");
        Radio63381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onActivityBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        // Plays the playlist's current index, or 0 without a playlist. The player type is the
        // same value onStart binds with.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncState();
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
                startService(intent);
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // When the service holds this playlist, it moves tracks itself. Otherwise only the
            // playlist's current index moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToNext(AdvanceMode.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle_box:
            // Any order other than SEQUENTIAL counts as shuffled and is turned back to SEQUENTIAL.
            if (currentPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
                applyPlaybackOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
            }
            else {
                applyPlaybackOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
            break;
        case R.id.indicator_repeat_box:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                applyRepeatMode(RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                applyRepeatMode(RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                applyRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            // Unrecognized item.
            break;
        }
    }

    /**
     * Menu item ids hold the list position, and group ids pick the action; the position plus
     * firstTrackOffset is the playlist index. Every known group counts as handled even when its
     * feature switch is off, so only unknown groups or an id of -1 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;

        if (menuItem.getItemId() != -1) {
            int trackIndex = firstTrackOffset + menuItem.getItemId();
            switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                String themeName = MenuHelper.getStationName(this, themeId);
                                shareText = getString(R.string.listening_to, themeName);
                            }

                            // Share the text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.getTrackType().isLiveStream()) {
                            // Showing the progress dialog starts the lookup in onPrepareDialog,
                            // which reads trackInfoItem.
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                        else {
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                handled = true;
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Only downloadable items that are not live streams are cached; groups 11
                        // and 12 differ only in the autoplay flag.
                        if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            // A bound cache service is called directly; otherwise an intent asks
                            // the cache service to download once started.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galvobex.mderadio.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galvobex.mderadio.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
                handled = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galvobex.mderadio.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateList;
                    // For the track the service is on, the service's position is reset as well.
                    // For other tracks, only the cached progress is set to 0. With no cache
                    // service and a different track, nothing changes and the list is not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncState();
                        audioService.setResumeEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updateList = true;
                    }
                    else {
                        updateList = false;
                    }
                    if (updateList) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 14:
                playTrack(trackIndex);
                handled = true;
                break;
            case 15:
                playTrack(trackIndex);
                handled = true;
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the item is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.syncState();
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.syncState();
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the controls, wires up the buttons and action bar, and restores saved state. It then
     * obtains the playlist in one of three ways: nothing new is started while the manager is busy
     * loading or expanding; a load from file is requested when the playlist is expandable;
     * otherwise the playlist is built from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID keeps the id from the layout, so findViewById can
            // still reach the controls' own views.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
            else {
                TextView titleView = (TextView) view.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore bad text color.
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = MenuHelper.getActionBarColor(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String homeTabUri = "list";

            MenuHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this, homeTabUri));
            MenuHelper.setActionBarColor(actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // ARGB color: alpha 0x7F, about half opaque, over gray 0x333333.
            view.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info was being fetched or shown before recreation.
            trackInfoRequested = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }

        // Only a fresh create may auto-play track 0 in refreshList.
        needsListRefresh = (savedInstanceState == null);
        // When the manager is already loading or expanding, no second request is started.
        if (!Radio63381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio63381_track_types, R.array.Radio63381_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age limit of 0 instead of 24 hours is passed when track info was open or
                // pending before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE : 0L);
            }
            else {
                playlist = new PlaylistBuilder(this)
                .setId("Radio63381/radio_playlist_357615_10265_63381")
                .setTracks(this, R.array.Radio63381_track_files, R.array.Radio63381_track_titles,
                        R.array.Radio63381_track_descriptions, R.array.Radio63381_track_types)
                        .setExpansionMode(ExpansionMode.AUTOMATIC).setPlaylistMode(currentPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setActivityClassName(this.getClass().getName())
                        .build();
                // The list is filled at once, since this playlist needs no round trip through the
                // manager.
                refreshList(listView);
            }
        }
        else {
            // On recreation, the expandable flags come from the bundle; only a fresh create
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio63381_track_types, R.array.Radio63381_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63381_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);
        ActivityHelper.setup(this);
    }

    /**
     * Adds entries for the long-pressed row when it maps to a valid track: track info when the
     * item exists, then whichever ringtone, notification, alarm and share entries are enabled. The
     * item id is the list position, not the playlist index; onContextItemSelected adds
     * firstTrackOffset again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) info;
        int itemIndex = aInfo.position + firstTrackOffset;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track Info
                menu.add(6, aInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                menu.add(1, aInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, aInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, aInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, aInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds each managed dialog once; its contents are filled in onPrepareDialog, which runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_FILE_ERROR:
            dialog = DialogFactory.create(this);
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio63381DismissClickListener(this))
                    .setOnCancelListener(new Radio63381DismissCancelListener(this)).create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            dialog = new ProgressDialog(this);
            ProgressDialog progress = (ProgressDialog) dialog;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new Radio63381TaskCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the station menu and then the default menu into the same Menu. Share and refresh
     * are removed when their switches are off, and a pending spinner is replayed once refreshItem
     * is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            // Get the ShareActionProvider.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                // Name the share history file we'll use.
                shareProvider.setShareHistoryFileName("share_history.xml");

                // Add the share intent.
                shareProvider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Must come after refreshItem is assigned, since showRefreshProgress shows the spinner
            // only when the item exists.
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the pending info lookup and drops the references to the service, the item and the
     * background image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);

        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * The position plus firstTrackOffset gives the track index; a negative result is not played.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = firstTrackOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Actions handled here return true. The shuffle items set handled to false after applying the
     * mode, so MenuHelper and then the superclass also see them. The repeat items count as handled
     * only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
            // The scroll and playback state are saved before the playlist is rebuilt, so
            // refreshList can restore the position afterwards.
            savePlaybackState();
            expandPlaylist();
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            break;
        case R.id.shuffle_mode_on:
            applyPlaybackOrder(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            applyPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = MenuHelper.handleOptionsItem(this, item);
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseTracking();
        ActivityTracker.onActivityPaused(this);

        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the dialog on each show. For track info, each row's heading, divider line and text
     * appear only when its value is non-empty. For the progress dialog, a lookup task is chosen by
     * item kind and kept in pendingTask so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case DIALOG_TRACK_INFO:
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the current UI work, once the
                            // new text is in the view.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by URI with StreamInfoTask; assets are read through an
                // AssetFileDescriptor; any other item is read from its URI with FileLoadTask.
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    Radio63381MetadataDialogListener listener = new Radio63381MetadataDialogListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[] {item.getUri()});
                }
                else {
                    trackInfoItem = item;
                    Radio63381TrackCallback callback = new Radio63381TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = item.getUri();
                            String folder = playlist.getFolder();
                            String file = uri;
                            // Assets inside a playlist folder are opened at folder/uri; for
                            // example, folder tracks and uri a.mp3 give tracks/a.mp3. A null or
                            // empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // failure is handed to Radio63381TrackInfoRunnable on the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio63381TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileLoadTask task = new FileLoadTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                }
            }
            else {
                // With no item to look up, an error toast runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio63381ErrorToastRunnable(this));
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's last status: EXPANDED starts a new expansion, and SAVED starts a load with the
     * 24-hour limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.restartTracking();

            PlaylistStatus status = Radio63381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, any pending info item, the track info fields and dialog scroll, the
     * spinner and refresh flags, and the title; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog scroll offset is read only while the dialog shows; otherwise the key is left
        // out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service and registers the receivers. The bind uses a START intent and is skipped
     * while bound or while a bind is outstanding. Each receiver is registered only when its field
     * is null; onStop unregisters it and nulls the field, so each start and stop pair registers it
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        ActionBar actionBar = getSupportActionBar();
        MenuHelper.refreshActionBar(actionBar, themeId);

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galvobex.mderadio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
            filter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galvobex.mderadio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio63381$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio63381$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galvobex.mderadio.Radio63381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio63381$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date if the service is already bound; otherwise this does
        // nothing.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the service and unregisters the receivers. Finally it clears
     * the cached title view and seek bar so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio63381_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding even when only a bind was requested matches the earlier bindService call;
            // both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The spinner is removed, and any pending replay cleared, while the activity is hidden.
        hideRefreshProgress();

        ActivityTracker.stopTracking();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
