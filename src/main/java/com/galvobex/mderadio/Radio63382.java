/*
 * Drives a screen that lists a fixed set of tracks, with play, pause, stop, previous and next
 * controls, a context menu for each row and a track-info dialog. On start it binds to AudioService
 * and registers three broadcast receivers. These call back into package-private helpers here
 * (setTrackTitle, updatePlayPauseButtons, start/stopBlinking, updatePlaybackUi) to keep the
 * controls in step, and onStop undoes both the binding and the registration. The playlist is
 * either built straight from resource arrays or, when those are expandable, obtained through
 * Radio63382_PlaylistManager, which takes load, expand and save intents and answers with
 * broadcasts. List scroll position, shuffle mode and repeat mode persist in SharedPreferences.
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

public class Radio63382 extends SherlockListActivity implements View.OnClickListener {
    
    /**
     * File name under which the playlist manager loads and saves this playlist; the same name goes
     * into the load, expand and save requests.
     */
    public static final String FILENAME = "Radio63382_playlist.json";
    
    static boolean enableLogging = true;
    private static ActionBarHelper themeColors = new ActionBarHelper();
    
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * True only for a creation without saved state. The first updateListView call that has both a
     * playlist and a bound service may start track 0, and then clears this flag.
     */
    boolean firstLoad;
    /**
     * Whether the track arrays must be expanded by the playlist manager. It decides
     * load-versus-build in onCreate, the reload in onRestart and the save in onStop, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Progress that was requested before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. When false, refreshMenuItem stays null and
     * showProgress can only record a pending request.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean retainingConfig;
    /**
     * Set as soon as bindService is called, before the connection reports back. This stops onStart
     * from binding twice and lets onStop unbind a bind that has not completed yet.
     */
    private boolean bindRequested = false;
    /**
     * Contents of the track-info dialog (id 2); saved to and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with the no-track string, and it
     * is restored after recreation.
     */
    String statusText;
    
    /**
     * Scroll offset of the info dialog. It is stored only while the dialog is showing, and
     * defaults to 0 on restore.
     */
    int trackInfoScrollY;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it once from MenuHelper.
     */
    int themeResId = -1;
    Playlist playlist;
    /**
     * Added to list positions to get playlist indices. It is never assigned, so it stays 0 and
     * list position 3 is playlist index 3.
     */
    private int playlistOffset;
    /**
     * Refresh action item, whose action view becomes an indeterminate progress layout while an
     * expansion runs. It is null before the menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    AudioCache playlistTask;
    private Radio63382CacheSyncTask cacheSyncTask;
    /**
     * Track-info task in flight for dialog 3; onDestroy cancels it.
     */
    LoadTask currentTask;
    /**
     * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a recreated
     * activity treats track info as pending.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Created on first use and then reused, so each message updates one Toast instance instead of
     * creating a new one.
     */
    private Toast toast = null;
    /**
     * List scroll state read in onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    private TextView trackTitleView;
    TextView currentTimeView;
    private ImageView backgroundImage;

    
    // Playback control members
    AudioService audioService;
    boolean cacheBound;
    AudioCacheService audioCacheService;
    /**
     * Checked together with bindRequested before binding and unbinding; onStop resets it to false.
     */
    boolean serviceBound = false;
    /**
     * Looked up lazily by resetSeekBar and dropped in onStop, which is why the receivers check it
     * for null.
     */
    SeekBar seekBar;
    /**
     * Runs the blink of the time display. Its runnable is built with this activity and toggles
     * blinkOn.
     */
    ProgressController progressHolder = new ProgressController(new BlinkVisibilityRunnable(this));
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    // Runnables and handlers
    private final Handler uiHandler = new Handler(); 
    /**
     * Posted on the time view one second after updatePlaybackUi finds the service playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);
    
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Radio63382CacheServiceConnection(this);
    
    // Broadcast receivers
    private Radio63382$AudioServiceReceiver audioServiceReceiver;
    private Radio63382$SetRingtoneReceiver ringtoneReceiver;
    private Radio63382$PlaylistManagerReceiver playlistReceiver;
    
    // Context menus
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches that are never reassigned. Only share is on, so the row menu offers track
     * info and share, and the options menu drops its share item.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Blink phase of the time display: BlinkVisibilityRunnable shows the time while set and flips it.
     */
    boolean blinkOn = false;
    
    /**
     * Builds the "listening to" text for an item: the title, then the non-empty values among
     * album, artist and year in parentheses, then the URI if the item asks for it. An item without
     * a title uses its URI alone. Example: title "Song", artist "Band", year "1999" and no album
     * give "Song (Band, 1999)". A null item yields the phrase with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            trackDesc = item.getTitle();
            if (trackDesc != null && trackDesc.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDesc += " (";
                    if (hasAlbum) {
                        trackDesc += album;
                        if (hasArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDesc += artist;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }
                // The URI is added only in the titled case, since an untitled item already uses it
                // as the whole description.
                boolean shareUri = item.shouldShowUri();
                if (shareUri) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.getUri();
                }
            } else {
                trackDesc = item.getUri();
                if (trackDesc != null && trackDesc.length() > 0) {
                    trackDesc = item.getUri();
                } else {
                    trackDesc = "";
                }
            }
        }
        // listening_to is a format string that takes the description as its single argument.
        return this.getString(R.string.listening_to, trackDesc);
    }

    /**
     * Asks SetRingtoneService to install the track at index as a ringtone, notification sound or
     * alarm sound (type is a RingtoneManager constant). The checks run in order: external storage
     * mounted, playlist present, item found, not a live stream, and, for TYPE_RINGTONE only, a
     * device with a phone radio. A failed check shows a long toast instead, and the service's
     * reply arrives at ringtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast
                // below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, 
                                this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone, so only a reported
                        // PHONE_TYPE_NONE blocks ringtones. Notification and alarm sounds are
                        // allowed either way.
                        boolean noPhoneRadio = phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhoneRadio && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this,SetRingtoneService.class);
                            // The item, the playlist folder and the type all travel as extras, so
                            // the service needs nothing else from this activity.
                            setRingtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, 
                    this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a LOAD request for FILENAME to the playlist manager, with maxAge in the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when track info is shown or being fetched, and
     * 86,400,000 ms (24 hours) otherwise. The answer comes to playlistReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent manage = new Intent("com.galvobex.mderadio.Radio63382.PlaylistManager.action.LOAD", null, this, Radio63382_PlaylistManager.class);
        // Default playlist file name
        manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", FILENAME);
        manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(manage);
    }

    /**
     * Shows the current playlist in the list. The adapter is created once and afterwards only
     * handed the new playlist. The scroll saved by savePlaybackState (listIndex and listTop,
     * default 0) is then restored. A null list view does nothing.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63382));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences uses this activity's own private preferences file, which is the same
            // file savePlaybackState writes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Waits for a call that has both a playlist and a bound service. Track 0 starts when
            // the service says playback should start, or when a start was requested while the
            // service held a different playlist. While the service is unbound, firstLoad stays
            // true so a later call can still do this.
            if (firstLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldStartPlayback() || 
                        (audioService.wasStartRequested() && !samePlaylist)) {
                    playTrack(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * The activity's playlist and the service's playlist can be separate objects, so the mode is
     * applied to both. It is then stored as PLAYLIST_MODE in the shared
     * "com.galvobex.mderadio.AudioActivity" preferences. commit writes synchronously. A null or empty
     * message skips the toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences shprefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
        if (shprefs != null) {
            SharedPreferences.Editor editor = shprefs.edit();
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
     * Same pattern as setPlaylistMode for repeat: the service and the activity's playlist are
     * updated, and the mode is stored as REPEAT_MODE in the shared AudioActivity preferences.
     * Playlists rebuilt by onCreate, expandPlaylist or the playlist receiver start again at
     * RepeatMode.OFF.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences shprefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
        if (shprefs != null) {
            SharedPreferences.Editor editor = shprefs.edit();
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
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // The playing flag is combined with isPlayingPlaylist, so pause shows only when the
        // service is playing this screen's playlist. Example: playing=true while the service holds
        // another playlist shows play. Exactly one of the two buttons is visible.
        playing = playing && isPlayingPlaylist(); 

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cache service holds a downloaded file for the given URI
    boolean isCached(String uri) {
        // A missing cache service or an empty URI reports not cached without touching the file
        // system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Starts the track at trackIndex. The index is stored in the playlist, the service gets the
     * playlist, and the service's play action is sent with TRACK_INDEX and resume disabled.
     * Nothing is sent while the service is unbound. getListAdapter() must already be set when this
     * is called.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncState();
                audioService.setResumeEnabled(false);
                Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playbackIntent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", trackIndex);
                startService(playbackIntent);
                // Force the title view to be looked up again on the next update
                trackTitleView = null;
                // When not yet bound, binding uses the same play intent, and bindRequested stops
                // onStart from binding again and lets onStop unbind.
                if (!serviceBound) {
                    bindRequested = true;
                    this.bindService(
                            playbackIntent, 
                            audioServiceConnection, 
                            Context.BIND_AUTO_CREATE);
                } else {
                    // Since trackTitleView was just cleared, updatePlaybackUi also rewrites the
                    // title from the service's now-playing text.
                    updatePlaybackUi();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds a different object that is nevertheless the same playlist
                // (for example a reloaded copy), the new copy's current index is moved to the
                // service's track. The service playlist's own index is used if it still points at
                // the service's current item; otherwise the item is searched by equality, then by
                // URI. Example: the current item now sits at 6, so the index becomes 6. A -1
                // result leaves the index unchanged. A playlist that is not the same one returns
                // early and is not handed over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the incoming playlist before that
                // playlist replaces the service's.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Also reached when the service holds no playlist; the new one is then handed over
            // without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.syncState();
        }
    }

    /**
     * The view is looked up once. If the layout has no time view, the text is dropped.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: 
            ringtoneName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * statusText is stored even when the title view cannot be found, so saved state and the
     * receivers still see the text.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A playlist built without
     * setTracks, carrying this screen's id and modes, goes into the manager's static slot. An
     * EXPAND request then names the four arrays and asks for a save to FILENAME afterwards, and
     * the refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it. If the builder returns null, a toast is shown and the list is redrawn with the current
     * playlist.
     */
    final void expandPlaylist() {
        final Intent manage = new Intent("com.galvobex.mderadio.Radio63382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63382_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
        .setId("Radio63382/radio_playlist_357615_10265_63382")
        .setExpansionMode(ExpansionMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setActivityClassName(getClass().getName())
        .build();
        if (newPlaylist != null) {
            Radio63382_PlaylistManager.setCurrentPlaylist(newPlaylist);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63382_track_files);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63382_track_titles);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63382_track_descriptions);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63382_track_types);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", FILENAME);
            manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(manage);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Takes the mode from the activity's playlist, then from the bound service, and otherwise
     * falls back to SEQUENTIAL. The PLAYLIST_MODE preference is not read here.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible position and that row's pixel offset (0 when no row is laid out),
     * which updateListView restores through setSelectionFromTop. It also stores the playlist's
     * state and current index. Runs on every pause and before a refresh.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist with this one. It does
     * not say whether audio is sounding. Handlers use it to choose between commanding the service
     * and changing only the local playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a plain-text ACTION_SEND intent. If the service has a current track, the text is the
     * listening_to phrase around its now-playing text (skipped when that equals no_track), plus
     * the URI when the item asks for it. Otherwise the playlist's selected item is described. If
     * the text is still empty, the station name from MenuHelper fills the phrase.
     */
    private Intent createShareIntent() {
        String message = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                message = this.getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                boolean shareUri = item.shouldShowUri();
                if (shareUri) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            String trackDesc = describeTrack(currentItem);
            message = trackDesc;
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to, MenuHelper.getStationName(this, themeResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    // Stops the time display from blinking and leaves it visible
    void stopBlinking() {
        // Does nothing until setCurrentTimeText has found the time view, so visibility is only
        // forced on a known view.
        if (progressHolder != null && currentTimeView != null) {
            progressHolder.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts an indeterminate progress view on the refresh item. Before the menu exists it records
     * progressPending instead, and onCreateOptionsMenu applies that later.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon, if there is one, and always clears a pending request.
     */
    final void hideProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time
     * text.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the controls from the service only when the service holds this playlist. The title
     * is rewritten only while trackTitleView is null, which happens the first time and after
     * playTrack or onStop cleared it. A position of -1 shows 0:00. While the service plays,
     * progressRunnable is posted once, one second ahead, on the time view found by
     * setCurrentTimeText just before.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the time display blink
    void startBlinking() {
        if (progressHolder != null) {
            progressHolder.startBlinking();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker sees the back press before the default handling runs.
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, matched by view id. A
     * null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, so pressing play switches a
                    // service that holds another playlist to this one. The index sent is the
                    // playlist's current one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they move only this playlist's selection (next with AdvanceMode.MANUAL) and
                // redraw the list, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                PlaylistMode currentMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as shuffle, so the toggle always lands on
                // SHUFFLE or SEQUENTIAL and announces the new mode.
                if (currentMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the activity's
                // playlist mode (OFF when there is no playlist), with a toast at each step.
                RepeatMode currentMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (currentMode) {
                case OFF: 
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
        
    }

    /**
     * The item id carries the row's list position and the group id chooses the action. Example:
     * the share item for row 2 arrives as id 2, group 4, and with offset 0 acts on playlist index
     * 2. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            index += playlistOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                // Groups 1 to 3 map to the three RingtoneManager types, each behind its own
                // switch.
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // A null item shows the could-not-get-item toast, and no share activity
                        // starts.
                        if (selectedItem != null) {
                            String trackDesc = describeTrack(selectedItem);
                            String message = trackDesc;
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, MenuHelper.getStationName(this, this.themeResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        // Remembers the item and opens dialog 3, whose onPrepareDialog starts the
                        // info lookup that fits the track type.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only downloadable, non-live items are cached. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent starts the service with the
                    // same URI. Groups 11 and 12 differ only in the last download argument and the
                    // AUTOPLAY extra (true for 11, false for 12).
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", selectedItem.getUri());
                            cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", selectedItem.getUri());
                            cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the row.
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the service holds this playlist
                // and the row is its current track; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.syncState();
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.syncState();
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resets a row's saved position. For the current track of this playlist, the
                    // service position is reset and the cache progress is zeroed when the cache
                    // service is bound. For other rows only the cache progress is zeroed, which
                    // needs the cache service. The list is redrawn only when something was reset.
                    boolean saveState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncState();
                        audioService.setResumeEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        saveState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        saveState = true;
                    }
                    if (saveState) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Deletes directly through a bound cache service, or otherwise starts
                            // the service with a DELETE intent for the same URI.
                            audioCacheService.deleteCache(selectedItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", selectedItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
            
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen and then decides how the playlist arrives. In order: inflate the controls
     * stub, wire the buttons, theme the action bar, restore saved fields, then request a load
     * (expandable arrays), build the playlist straight from the arrays, or, while the manager is
     * already loading or expanding, wait for its broadcast. Binding and receivers come later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of overwriting it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View currentView = stub.inflate();
            if (currentView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) currentView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A color that ColorParser rejects leaves the default text color.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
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

        if (themeResId == -1) {
            themeResId = MenuHelper.getActionBarColor(this);
        }
        
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            MenuHelper.setupActionBar(bar, false, Radio63382.themeColors.getTitle(this, "list"));
            MenuHelper.setActionBarColor(bar, themeResId);
        }
        
        ListView listView = getListView();
        // Long presses on list rows reach onCreateContextMenu.
        registerForContextMenu(listView);

        final View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the saved state was showing or fetching track info; it forces the load
            // below to use an age limit of 0.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title label from saved state before any service is bound.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        firstLoad = savedInstanceState == null;

        // While the manager is mid-load or mid-expansion, its broadcast will deliver the playlist,
        // so no second request is made. Only a fresh creation recomputes expandability here, and
        // an expansion in progress shows progress.
        if (!Radio63382_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio63382_track_types, R.array.Radio63382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // Non-expandable arrays become the playlist at once. The service is bound only
                // from onStart, so getPlaylistMode still falls back to SEQUENTIAL here.
                playlist = new PlaylistBuilder(this)
                .setId("Radio63382/radio_playlist_357615_10265_63382")
                .setTracks(this, R.array.Radio63382_track_files, R.array.Radio63382_track_titles, R.array.Radio63382_track_descriptions, R.array.Radio63382_track_types)
                .setExpansionMode(ExpansionMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName())
                .build();
                updateListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio63382_track_types, R.array.Radio63382_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63382_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Enable volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onActivityCreated(this);
        ActivityHelper.setup(this);
    }

    /**
     * Builds the menu for one row. Each item's id is the row's list position, and
     * onContextItemSelected adds playlistOffset back to it. Rows outside the playlist get no
     * items, and the info item appears only when the row's item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int selected = info.position + this.playlistOffset;
        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 comes from DialogFactory. 2 is the track-info view, kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. 3 is an indeterminate progress dialog shown while
     * info is fetched, and cancelling it goes to Radio63382TaskCancelListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio63382DismissClickListener(this))
                    .setOnCancelListener(new Radio63382DismissCancelListener(this))
                    .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Radio63382TaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the provider's intent is built once per menu creation from the current
        // track.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                ShareActionProvider sp = (ShareActionProvider) mi.getActionProvider();
                sp.setShareHistoryFileName("share_history.xml");
                sp.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept only when needRefreshAction is set. A progress request made
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending info lookup and drops references to the service and the background
        // image. Unbinding and receivers are handled in onStop.
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        AudioService svc = this.audioService;
        if (this.currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays it; with offset 0, position 5 plays index 5.
        int index = position + this.playlistOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items marked handled return at once. The shuffle items leave handled false, so
        // after changing the mode they still go to MenuHelper and then the superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll is saved first, so updateListView can restore it once the expanded
            // playlist arrives.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items change the mode only when a playlist exists, and are marked handled
            // only then.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService svc = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        if (handled) {
            return true;
        } else {
            if (MenuHelper.handleOptionsItem(this, item)) {
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.pauseTracking();
        ActivityTracker.onActivityPaused(this);
        super.onPause();
        // Saves the list position and play state on every pause. retainingConfig is cleared here
        // and set again by onRetainNonConfigurationInstance.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each info section from the trackInfo fields. An empty value hides the
        // heading, divider and text together, and a missing title shows track_has_no_title
        // instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) { 
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting makes the runnable run on the UI thread after the current
                            // layout work for the dialog.
                            scrollView.post(new Radio63382ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts one background lookup for pendingTrackItem, chosen by type: live
            // streams use StreamInfoTask, assets use AssetInfoTask on the opened asset, and other
            // items use FileLoadTask on the URI. Each task is kept in currentTask so onDestroy can
            // cancel it. Without an item, Radio63382ErrorToastRunnable is posted instead.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    pendingTrackItem = item;
                    Radio63382ListenerInfoCallback callback = new Radio63382ListenerInfoCallback(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    pendingTrackItem = item;
                    Radio63382TrackCallback callback = new Radio63382TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String uri = item.getUri();
                            // A non-empty folder is prefixed: folder "music" and URI "a.mp3" open
                            // "music/a.mp3". Without a playlist yet, the URI is used alone.
                            String assetFolder = (playlist != null) ? playlist.getFolder() : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio63382TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileLoadTask task = new FileLoadTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Radio63382ErrorToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable playlist is refreshed according to the manager's
        // saved status: EXPANDED starts a new expansion and SAVED starts a load limited to 24
        // hours. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            ActivityTracker.restartTracking();
            PlaylistStatus playlistStatus = Radio63382_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume applies it to the list view.
        this.listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and then cleared, so later resumes keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, and listState must match onRestoreInstanceState.
        // The info dialog's scroll is read live and stored only while the dialog is showing;
        // otherwise onCreate defaults it to 0.
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);        
    }

    @Override
    protected void onStart() {
        // Binds to the audio service with a START action unless a bind is done or pending,
        // registers each of the three receivers once, and refreshes the controls. onStop reverses
        // binding and registration, so each runs once for each visible period.
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        MenuHelper.refreshActionBar(getSupportActionBar(), themeResId);
        
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.galvobex.mderadio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
            Radio63382.this.bindService(
                    bindIntent, 
                    audioServiceConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // Add AudioService broadcast receiver(s)
            IntentFilter servicePlayingIntentFilter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
            servicePlayingIntentFilter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            servicePlayingIntentFilter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
            servicePlayingIntentFilter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
            servicePlayingIntentFilter.addAction("com.galvobex.mderadio.broadcast.ERROR");
            
            // With CATEGORY_DEFAULT in the filter, broadcasts with no category or only that
            // category still match.
            servicePlayingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio63382$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, servicePlayingIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
            
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Radio63382$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.galvobex.mderadio.Radio63382.PlaylistManager.broadcast.ERROR");
            
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new Radio63382$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Does nothing while audioService is null; otherwise it refreshes the controls from the
        // service reference already held.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio63382_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested also covers a bind whose connection has not reported yet. Both flags reset
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // Stop listening to AudioService
            this.unbindService(audioServiceConnection);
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are looked up again later. A null trackTitleView also makes the next
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        ActivityTracker.stopTracking();
    }

    /**
     * Puts the current playlist into the manager's static slot and then sends SAVE for FILENAME.
     * The slot must be filled before the request, because the intent does not carry the playlist.
     */
    final void savePlaylist() {
        Intent manage = new Intent("com.galvobex.mderadio.Radio63382.PlaylistManager.action.SAVE", null, this, Radio63382_PlaylistManager.class);
        manage.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", FILENAME);
        Radio63382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manage);
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

}
