/*
 * Shows one fixed radio playlist as a list, binds to AudioService and turns button taps, row
 * clicks and context-menu picks into intents for that service. The playlist is built straight from
 * four string-array resources, or, when Playlist.isExpandable() holds, loaded, expanded and saved
 * by Radio63380_PlaylistManager. That manager's broadcasts swap its current playlist into the
 * activity and reconcile it with the service's playlist. Three receivers registered in onStart()
 * and unregistered in onStop() carry updates back to the views; AudioServiceReceiver acts only
 * while the service plays this playlist. Track-info dialog state and list position survive
 * configuration changes through the saved bundle and preferences.
 */
package com.galvobex.mderadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

/**
 * Fields left package-private, such as audioService, cacheService, connected, seekBar,
 * timeCurrentView and the trackInfo values, are reachable from the helper objects constructed with
 * this activity (service connections, runnables, dialog and task listeners) and from the inner
 * receivers. The class is itself the click listener for the play, pause and stop buttons wired in
 * onCreate(); onClick() also recognises the prev, next, shuffle and repeat ids.
 */
public class Radio63380 extends SherlockListActivity implements View.OnClickListener {
    /** Theme ID */
    int                               themeId          = -1;

    /** Player type from the podcast preferences */
    private PlayerType                playerType       = PlayerType.STREAM;

    /** Toast */
    private Toast                     toast            = null;

    /** Menu refresh item */
    private MenuItem                  refreshItem;

    /** Show the refresh progress as soon as the refresh item exists */
    private boolean                   startProgressWhenReady;

    /** Bound to audio service? */
    boolean                           connected        = false;

    /** Bind requested? */
    private boolean                   bindRequested    = false;

    /** Audio service connection */
    private ServiceConnection         radioServiceConnection = new RadioServiceConnection(this);

    /** Audio cache service connection */
    private ServiceConnection         cacheServiceConnection = new CacheServiceConnection(this);

    /** Audio service reference */
    AudioService                      audioService;

    /** Audio cache service reference */
    AudioCacheService                 cacheService;

    /** Bound to audio cache service? */
    boolean                           cacheBound;

    /** Progress controller */
    ProgressController                progressController = new ProgressController(
                                                                     new BlinkRunnable(this));

    /** Periodic progress update */
    Runnable                          progressRunnable = new ProgressRunnable(this);

    /** Handler for posting runnables */
    private final Handler             handler                   = new Handler();

    /** Cache sync task */
    private Radio63380CacheSyncTask   cacheSync;

    /** Flag indicating that the activity is retaining its non-configuration instance data */
    private boolean                   retainingInstance;

    /** Receiver for audio service messages */
    private AudioServiceReceiver      audioServiceReceiver;

    /** Is share enabled? */
    private boolean                   shareEnabled     = true;

    /** Show the share button? */
    private boolean                   showShare        = false;

    /** Is setting the ringtone enabled? */
    private boolean                   ringtoneEnabled  = false;

    /** Is setting the notification sound enabled? */
    private boolean                   notificationEnabled = false;

    /** Is setting the alarm sound enabled? */
    private boolean                   alarmEnabled     = false;

    /** Receiver for ringtone service messages */
    private SetRingtoneReceiver       setRingtoneReceiver;

    boolean                           blinkOn          = false;

    /** Action bar helper */
    private static ActionBarHelper    actionBarHelper = new ActionBarHelper();

    /** Saved instance state for the list */
    private Parcelable                listState;

    /** Current playlist */
    Playlist                          playlist;

    /** Seek bar */
    SeekBar                           seekBar;

    /** Status text */
    String                            statusText;
    
    /** Playback buttons */
    private ImageButton               playButton, pauseButton, stopButton;

    /** Image view */
    private ImageView                 artView;

    /** Time current view */
    TextView                          timeCurrentView;

    /** Track title view */
    private TextView                  trackTitleView;

    /** Whether the playlist can be expanded */
    private boolean                   playlistExpandable;

    /** Playlist load/expand status receiver */
    private PlaylistManagerReceiver   playlistManagerReceiver;

    /** Flag indicating that we must perform the startup tasks after the playlist is loaded. */
    boolean                           startupPending;

    /** Track info loading task */
    LoadTask                          loadTask;

    /** Track info view */
    private View                      trackInfoView;

    /** Track info dialog: showing? */
    boolean                           showingTrackInfo;

    /** Track info dialog: item */
    AudioItem                         trackInfoItem;

    /** Track info dialog: title */
    String                            trackInfoTitle;

    /** Track info dialog: album */
    String                            trackInfoAlbum;

    /** Track info dialog: artist */
    String                            trackInfoArtist;

    /** Track info dialog: year */
    String                            trackInfoYear;

    /** Track info dialog: shoutcast metadata */
    String                            trackInfoShoutcast;

    /** Track info dialog: description */
    String                            trackInfoDescription;

    /** Track info dialog: scroll Y */
    int                               trackInfoScrollY;

    /** Need refresh menu item */
    private boolean                   needRefreshAction;

    /** Offset added to list positions to get playlist positions */
    private int                       listOffset;

    /** Builds the "listening to" text for an item. */
    private String describeItem(AudioItem item) {
        // With a title, optional details go in brackets, for example "Song (Artist, Album, 1999)",
        // "Song (Album, 1999)" or "Song (1999)". Without a title, only item.getUri() is used, or an
        // empty string. A null item also gives an empty string. The result is always wrapped in
        // the listening_to format.
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Artist leads when present and the others follow after commas; without an
                    // artist the album leads. For example, an empty album with an artist and a
                    // year gives "Song (Artist, 1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // When item.shouldShowUri() holds, item.getUri() is appended after a space, for example "Song
                // (Artist) " followed by getUri().
                if (item.shouldShowUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // Without a title the URI stands alone and shouldShowUri() is not consulted, so
                // the URI appears whether or not the item asks for it.
                String url = item.getUri();
                if ((url != null) && (url.length() > 0)) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }

        // getString() applies text as the format argument of the listening_to resource, so even an
        // empty text comes back wrapped; callers that test the result for zero length see it only
        // if that resource alone formats to nothing.
        return getString(R.string.listening_to, text);
    }

    /** Set a ringtone. */
    private void setRingtone(int position, int type) {
        // Checks run in a fixed order, each ending in a long toast and a return on failure:
        // external storage mounted, playlist present, item found, item not a live stream, and for
        // TYPE_RINGTONE a phone radio present. Only an item that passes all of them reaches
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Setting a ringtone needs external storage
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // An index that isValidIndex() rejects leaves item null, which leads to the
        // could-not-get-selected-item toast further down rather than to an exception.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            // Items for which getTrackType().isLiveStream() holds are refused with the live-stream message.
            if (item.getTrackType().isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            // hasPhone starts true, so when the telephony service is unavailable the phone check
            // is skipped; only a reported PHONE_TYPE_NONE counts as having no phone.
            boolean hasPhone = true;
            final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int phoneType = tm.getPhoneType();
                hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
            }
            // Notification and alarm sounds are still allowed without a phone; only TYPE_RINGTONE
            // is refused here.
            if (!hasPhone) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone can't be set on a device without a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
                    return;
                }
            }
            // The service does the actual work from three extras: the parcelled item, the playlist
            // folder and the ringtone type. Its outcome comes back as RINGTONE_SET or ERROR
            // broadcasts to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
    }

    /** Asks the playlist manager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the saved playlist from the same JSON file name that savePlaylist()
        // and expandPlaylist() send. maxAgeMillis is passed through; onCreate() sends 86400000
        // (one day) or 0, and onRestart() one day. The answer arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into expandPlaylist().
        Intent intent = new Intent("com.galvobex.mderadio.Radio63380.PlaylistManager.action.LOAD",
                null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Update the player list */
    private void updateList(ListView list) {
        // A null list returns before anything else, so the adapter update, the scroll restore and
        // the startup playback check are all skipped for that call.
        if (list == null) {
            return;
        }

        // Update adapter
        if (getListAdapter() == null) {
            // The adapter is created once. Later calls give the existing adapter the current
            // playlist through setPlaylist(), so the list keeps its view state.
            PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63380);
            setListAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }

        // Start playback if appropriate
        if (startupPending && playlist != null && audioService != null) {
            boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 plays when audioService.shouldStartPlayback() holds, or when audioService.wasStartRequested() holds while the
            // service carries a playlist other than this one.
            if (audioService.shouldStartPlayback() || (audioService.wasStartRequested() && !serviceIsOurs)) {
                playTrack(0);
            }
            startupPending = false;
        }
    }

    /** Set the playlist mode */
    private void setPlaylistMode(PlaylistMode mode, String toast) {
        // Both the activity's playlist and the one the service holds get the mode, since the two
        // may be different objects. The mode name is then committed synchronously under
        // PLAYLIST_MODE. The menu handlers pass a null toast, which shows nothing.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist playing = null;
        if (audioService != null) {
            playing = audioService.getPlaylist();
        }
        if (playing != null) {
            playing.setPlaylistMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /** Set the repeat mode */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // Unlike setPlaylistMode(), the service receives the mode through its own setter rather
        // than through its playlist. The name is committed under REPEAT_MODE in the same
        // preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.galvobex.mderadio.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /** Show a toast */
    private void showToast(String message) {
        // One Toast object is created lazily and reused, so quick repeated taps on shuffle or
        // repeat change the text of that toast instead of building a new one each time. Null or
        // empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /** Update the play/pause buttons */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this activity's playlist; if it
        // plays another playlist the play button shows here even though audio is running. Exactly
        // one of the two buttons is visible whenever both views are found.
        isPlaying = ((isPlaying) && (isPlayingPlaylist()));
        // Button views are looked up on first use and then kept in their fields.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Play a track (from the playlist). */
    void playTrack(int position) {
        // The playlist's current index is set first, so it already points at the chosen track when
        // the playlist is handed to the service.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter at the same position that is used as the playlist index,
        // so callers pass an index that already includes listOffset. With no item or no bound
        // service, only the playlist index changes.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the audio service and play the track
                audioService.setPlaylist(playlist);
                audioService.syncState();

                audioService.setResumeEnabled(false);
                // The service picks the track from TRACK_INDEX. The action string comes from
                // audioService.getPlayAction(), so this intent depends on the bound instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying() look the view up again
                // and see alreadySet false, so the title is rewritten from the service's
                // now-playing text for the new track.
                trackTitleView = null;

                // Without a live connection the same intent is used to bind, and bindRequested
                // keeps onStart() from binding a second time; when already connected, the views
                // are refreshed at once.
                if (!connected) {
                    bindRequested = true;
                    bindService(intent, radioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /** Is the track's cached file there? False without a bound cache service or a URI. */
    boolean isCached(String uri) {
        // Returns true only when all three hold: a bound cache service, a non-empty URI, and an
        // existing file at the path cacheService.getFilePath(uri) gives for it.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /** Update the time text */
    void setTimeText(String text) {
        // The time view is looked up once and kept; onStop() does not clear it, unlike the title
        // view and seek bar.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /** Get the ringtone type, for display to the user. */
    private String getRingtoneTypeName(int type) {
        String typeName;
        // Maps the three RingtoneManager types used by the context menu to display strings. Any
        // other value throws IllegalArgumentException; setRingtone() calls this only on its
        // failure paths, for the toast text.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /** Update the track title */
    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept for onSaveInstanceState()
        // and for the no_track comparisons in AudioServiceReceiver even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    final void expandPlaylist() {
        // A fresh playlist with the fixed id, automatic expansion, the current playlist mode and
        // repeat off becomes the manager's current playlist through the static setter; the intent
        // extras then name the four track arrays, the JSON file and SAVE_AFTER_EXPANDING set to
        // true.
        Intent intent = new Intent("com.galvobex.mderadio.Radio63380.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio63380_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setId("Radio63380/radio_playlist_357615_10265_63380")
                .setExpansionMode(ExpansionMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName()).build();
        // If the builder yields no playlist, nothing is sent; the user gets a toast and the list
        // is redrawn with whatever playlist the activity already holds, which may be null.
        if (newPlaylist != null) {
            Radio63380_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio63380_track_files);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio63380_track_titles);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio63380_track_descriptions);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio63380_track_types);
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
            intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner starts now if the menu exists, or is deferred until
            // onCreateOptionsMenu(); PLAYLIST_EXPANDED and an ERROR_EXPANDING status hide it
            // again.
            showRefreshing();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /** Get the playlist mode */
    final PlaylistMode getPlaylistMode() {
        // Precedence is the activity's own playlist, then the service's mode, then SEQUENTIAL.
        // PlaylistManagerReceiver calls this before it replaces the playlist, so the old
        // playlist's mode carries into the new one.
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

    /** Save the list position and other playlist information */
    private void saveListPosition() {
        // The first visible row and its pixel offset from the top are stored so updateList() can
        // return to the same scroll spot; an empty list has no child, which stores an offset of 0.
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = (firstChild == null) ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Without a playlist only the scroll position is written, and any earlier
                // playerState and currentTrack values stay as they were.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Is the player playing the playlist for this activity? */
    final boolean isPlayingPlaylist() {
        // False whenever the service is unbound or no playlist is loaded; otherwise
        // Playlist.isSamePlaylist() decides. The buttons, AudioServiceReceiver and
        // updateNowPlaying() use this as their gate.
        boolean isPlayingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /* Create an intent to share the current track. */
    private Intent createShareIntent() {
        // While the service is playing, its current title is used, unless it is empty or the "no
        // track" text, and the service item's getUri() is appended when shouldShowUri() holds. Otherwise the
        // playlist's current item is described if getCurrentIndex() is not -1. When nothing applies, the text
        // falls back to MenuHelper.getStationName(this, themeId).
        String body = "";
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0) {
                // The no_track placeholder is skipped rather than wrapped, leaving body empty so
                // the station-name fallback below applies unless a URI gets appended.
                if (!title.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, title);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShowUri()) {
                if (body.length() > 0) {
                    body += " ";
                }
                body += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // When the service has no current track, the playlist's selected item is described
            // instead; an index of -1 means nothing is selected and body stays empty.
            body = describeItem(playlist.getCurrentItem());
        }
        if (body.length() == 0) {
            body = getString(R.string.listening_to, MenuHelper.getStationName(this, themeId));
        }
        // onCreateOptionsMenu() hands this intent to the share provider when the menu is built,
        // while the share menu action builds a fresh one each time it is picked.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** Show the "refreshing" menu item for a running action (expanding, loading, etc) */
    private void showRefreshing() {
        // Before the menu is created refreshItem is null, so the request is remembered in
        // startProgressWhenReady and onCreateOptionsMenu() calls this again once the item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the "refreshing" menu item for a running action (expanding, loading, etc)
     */
    final void hideRefreshing() {
        // Clearing the flag also cancels a spinner that was requested before the menu existed, so
        // a finished load does not start one later.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /** Update the player's status based on the status of the audio service */
    final void updateNowPlaying() {
        // Nothing changes unless the service is bound and plays this playlist; otherwise the
        // title, time and buttons keep their current state.
        boolean isPlayingPlaylist = isPlayingPlaylist();
        if ((audioService != null) && (isPlayingPlaylist)) {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack) {
                // The title is written only when the view is not cached yet, which is the case on
                // first use and after playTrack() or onStop() clear it; later title changes come
                // from NOW_PLAYING_TEXT_CHANGED broadcasts.
                boolean alreadySet = trackTitleView != null;
                if (!alreadySet) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 is shown as "0:00".
                int position = audioService.getCurrentPosition(); 
                if (position != -1) {
                    // TimeFormatter.format() turns the service position into the displayed text;
                    // POSITION_CHANGED values are formatted the same way.
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // The next progress update is scheduled one second (1000 ms) ahead, only while
                // audioService.isPlaying() holds and the time view exists.
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    // Schedule the next progress update
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag, and updatePlayPauseButtons() checks
            // the playlist match again itself.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Asks the playlist manager to save the current playlist. */
    final void savePlaylist() {
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static setter before the service starts; PLAYLIST_SAVED needs no handling
        // here.
        Intent intent = new Intent("com.galvobex.mderadio.Radio63380.PlaylistManager.action.SAVE",
                null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        Radio63380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super, which may finish the activity.
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The same handler serves the control buttons and the shuffle and repeat indicators; a
        // null view or an id not listed here does nothing.
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // The service is given this playlist first, whatever it held before, and
                // syncState() runs before the play intent is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes from the playlist's current index getCurrentIndex(), or 0 without a playlist.
                    intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", playlist != null
                                    ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE always carries the STREAM code, the same value onStart() sends
                    // when binding.
                    intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
                    startService(intent);
                }
                break;

            case R.id.pause:
                // Pause and stop go to the service whatever playlist it holds, unlike prev and
                // next below.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local playlist index moves and the list is redrawn to mark
                // the new row, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    // Update list, if any
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as prev: the service advances itself when it plays this playlist,
                // otherwise the local index moves with AdvanceMode.MANUAL and only the list is
                // redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    // Update list, if any
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle_box:
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns it back
                // to SEQUENTIAL.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
                break;

            case R.id.indicator_repeat_box:
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
                // current mode counts as OFF, so the tap selects ONE_TRACK and setRepeatMode()
                // still passes it to a bound service.
                RepeatMode current = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (current) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Menu items carry the row position as their item id (see onCreateContextMenu()), so
        // listOffset is added back here to get the playlist index. An id of -1 and any group not
        // matched below go to super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int index = itemId + listOffset;
            // The group id picks the action. onCreateContextMenu() adds group 6 (track info) and
            // groups 1 to 4 (ringtone, notification sound, alarm sound, share).
            switch(item.getGroupId()) {

            // Group 11 downloads and auto-plays, group 12 downloads only. Both skip items for
            // which isDownloadable() is false or getTrackType().isLiveStream() holds. The bound cacheService is called directly;
            // otherwise AudioCacheService is started with an intent carrying the same choice in
            // its AUTOPLAY extra.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galvobex.mderadio.extra.FROM_URI",
                                            trackItem.getUri());
                            intent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 12: // Download in the background
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galvobex.mderadio.extra.FROM_URI",
                                            trackItem.getUri());
                            intent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancelling a download needs a bound cache service; unlike download and delete,
                // no intent starts the service instead.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.getUri());
                    }
                }
                return true;
            case 19: // Delete cached file
                // Delete follows the download pattern, a direct call when the cache service is
                // bound and otherwise a DELETE intent with the URI, but it is not limited to
                // downloadable or non-stream items.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.getUri());
                        } else {
                            Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galvobex.mderadio.extra.FROM_URI",
                                            trackItem.getUri());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 14:
                // Groups 14 and 15 both play the chosen track through playTrack().
                playTrack(index);
                return true;

            case 15:
                playTrack(index);
                return true;

            // Pause and stop act only when the service holds this playlist and playlist.isCurrentIndex(index)
            // holds for the chosen row.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((serviceIsOurs) && (playlist.isCurrentIndex(index))) {
                        audioService.syncState();
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((serviceIsOurs) && (playlist.isCurrentIndex(index))) {
                        audioService.syncState();
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // The cached progress of the row's getItemUri(index) entry is reset to 0. When the row matches
            // the service's own track, resetPosition() runs on the service as well. The list is redrawn only
            // if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refresh = false;
                    if ((serviceIsOurs) && (playlist.isCurrentIndex(index))) {
                        audioService.syncState();
                        audioService.setResumeEnabled(false);
                        // resetPosition() is only called on the service when the row is its
                        // current track; other rows only have their cached progress reset to 0.
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        // Update list, if any
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.getTrackType().isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog() reads
                        // trackInfoItem to pick and start the loading task; onSaveInstanceState()
                        // also saves it under GettingTrackInfo.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1: // Ringtone
                // Each sound choice acts only when its enable flag is set; otherwise the selection
                // is consumed with no effect. The same flags decide whether onCreateContextMenu()
                // offers these entries.
                if (ringtoneEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                return true;

            case 2: // Notification sound
                if (notificationEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                return true;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                return true;

            case 4: // Share
                // The row's item is described with describeItem(), and when that yields an empty
                // string the station name from MenuHelper is used, the same fallback
                // createShareIntent() uses.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String body = describeItem(trackItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, MenuHelper.getStationName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order is content view and inflated controls, button listeners, theme and action
        // bar, context menu, frosting, restored dialog and status state, then the playlist load or
        // build. The controls must be inflated before the state restore, because setTrackTitle()
        // looks up the title view they contain.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Set up view stubs
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated controls keep their own layout ids, so
        // findViewById(R.id.play) and the others still find them.
        if (stub != null) {
            // The stub is swapped for the radio_controls layout; if inflation yields nothing, the
            // stub is hidden instead.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A parse failure surfaces as IllegalArgumentException and leaves the
                        // layout's own text color.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Only play, pause and stop get this activity as their click listener here.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks the theme as not resolved yet, so MenuHelper is asked once; onStart() reuses
        // themeId when refreshing the action bar.
        if (themeId == -1) {
            themeId = MenuHelper.getActionBarColor(this);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar title comes from ActionBarHelper with the key "list", and its color
            // from the resolved themeId.
            MenuHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this,
                                                      "list"));
            MenuHelper.setActionBarColor(actionBar, themeId);
        }

        // Create a context menu for the list
        ListView list = getListView();
        // Long-pressing a row now opens onCreateContextMenu().
        registerForContextMenu(list);

        // Set up the background frosting
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Semi-transparent gray
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restore state after a configuration change
        boolean needShowTrackInfoDialog = false;
        // These keys match those written in onSaveInstanceState(). A saved item or a true
        // ShowingTrackInfo flag sets needShowTrackInfoDialog, which only changes the max age
        // passed to loadPlaylist() below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needShowTrackInfoDialog = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown at once through setTrackTitle(), which also caches the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressWhenReady and needRefreshAction come back so the recreated menu shows
            // the refresh item and, if it was pending, the spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist (and determine whether or not it can be expanded)
        startupPending = (savedInstanceState == null);
        // If the manager is idle, this activity starts the load or builds the playlist itself. If
        // the manager is already loading or expanding, a restored activity keeps its saved flags,
        // a fresh one recomputes them, and the list waits for the manager's broadcast, received
        // once onStart() registers the receiver.
        if (!Radio63380_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio63380_track_types,
                                                  R.array.Radio63380_track_files);
            if (playlistExpandable) {
                // Run the playlist manager service to load the playlist
                needRefreshAction = true;
                // A fresh launch has neither flag set, so the max age is 86400000 ms (one day);
                // restoring with the track-info dialog open or loading passes 0.
                loadPlaylist(!showingTrackInfo && !needShowTrackInfoDialog ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four arrays
                // and shown right away, with no round trip through the manager.
                playlist = new PlaylistBuilder(this).setId("Radio63380/radio_playlist_357615_10265_63380")
                        .setTracks(this, R.array.Radio63380_track_files,
                                 R.array.Radio63380_track_titles,
                                 R.array.Radio63380_track_descriptions,
                                 R.array.Radio63380_track_types)
                        .setExpansionMode(ExpansionMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF).setActivityClassName(getClass().getName()).build();
                updateList(list);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio63380_track_types,
                                                      R.array.Radio63380_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check the playlist manager service status
            if (Radio63380_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the spinner here; a load already in progress shows none.
                showRefreshing();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);

        ActivityHelper.setup(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // info.position is the adapter row; listOffset converts it to a playlist index for
        // lookups, while the raw row position is stored as each menu item's id for
        // onContextItemSelected() to convert again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int actualPosition = info.position + listOffset;

        // With no playlist, or an index the playlist rejects, this method adds no header and no
        // entries. A valid index with a null item gets the generic header and no track-info entry,
        // but the other enabled entries still appear.
        if (playlist != null) {
            if (playlist.isValidIndex(actualPosition)) {
                AudioItem item = playlist.getItem(actualPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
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
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog() builds each id once and onPrepareDialog() runs before
        // every showing. Id 2 keeps its inflated view in trackInfoView so onPrepareDialog() can
        // fill it; id 3 is the indeterminate progress shown while track info loads.
        switch (id) {
        case 0:
            return DialogFactory.create(this);

        case 2: // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
            .setOnCancelListener(new DialogCancelListener(this)).create();

        case 3: // Getting track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to CancelInfoListener, built with this activity.
            dialog.setOnCancelListener(new CancelInfoListener(this));
            return dialog;

        }

        return super.onCreateDialog(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The radio menu is inflated before the default one, so its items come first. The share
        // item is kept only when showShare is set, and its provider keeps its history in
        // share_history.xml.
        MenuInflater inflater = getSupportMenuInflater();

        // Specific option menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                // Share text for the current track
                provider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Default option menu
        inflater.inflate(R.menu.default_options_menu, menu);

        // Refresh action
        if (needRefreshAction) {
            // Holding the refresh item lets showRefreshing() attach the progress view to it, and a
            // spinner requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            // Without refresh support refreshItem is nulled, so later showRefreshing() calls only
            // set the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The tracker hears of the destroy before super. Then a running track-info task is
        // cancelled with interruption allowed, and the references to the item, service and artwork
        // view are dropped.
        ActivityTracker.onActivityDestroyed(this);

        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row positions get listOffset added; a negative result is ignored rather than played.
        int actualPosition = position + listOffset;
        if (actualPosition >= 0) {
            playTrack(actualPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Items handled here set consumed; unconsumed items go to MenuHelper.handleOptionsItem()
        // and then to super, stopping at the first that returns true.
        switch (item.getItemId()) {
        case R.id.stop:
            consumed = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            // Save the list position before refreshing
            saveListPosition();
            // Expansion replaces the playlist through PLAYLIST_EXPANDED, whose updateList() call
            // restores the position just saved.
            expandPlaylist();
            consumed = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            consumed = true;
            break;

        // consumed stays false for both shuffle items, so MenuHelper.handleOptionsItem and
        // super.onOptionsItemSelected still receive them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists. Otherwise the item
            // falls through to MenuHelper.handleOptionsItem and super.
            consumed = (playlist != null);
            if (consumed) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            consumed = (playlist != null);
            if (consumed) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            consumed = (playlist != null);
            if (consumed) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.goto_current_track:
            consumed = true;
            // goto_current_track only reports that there is no current track; it never scrolls.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        return ((consumed) || (MenuHelper.handleOptionsItem(this, item))
                || (super.onOptionsItemSelected(item)));
    }

    @Override
    protected void onPause() {
        // saveListPosition() runs on every pause, so the stored scroll spot is current whenever
        // updateList() next restores it.
        ActivityTracker.pauseTracking();
        ActivityTracker.onActivityPaused(this);

        super.onPause();

        // Save position in list
        saveListPosition();

        // retainingInstance is cleared here and set again by onRetainNonConfigurationInstance().
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only when showingTrackInfo is set and the
        // view exists. Each of the artist, album, year, shoutcast and description sections shows
        // its text when the value is non-empty, and is hidden entirely, heading and divider
        // included, when it is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // Unlike the other sections, an empty title still shows a line, using the
                        // track_has_no_title string.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the scroll position once laid out
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // ScrollRunnable receives this activity and the scroll view, and it is
                        // posted only when there is a description to show.
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable(this, scrollView));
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
            // Dialog 3 turns into a background load. Stream items (getTrackType().isLiveStream()) go to StreamInfoTask,
            // bundled items (isAsset()) to AssetInfoTask, and everything else to FileLoadTask. Each task
            // reports to a listener that holds the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // Set the item so the dialog can be reshown after restoring from rotation
                    trackInfoItem = item;
                    MetadataDialogListener listener = new MetadataDialogListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    // The task is kept in loadTask so onDestroy() can cancel it.
                    Radio63380.this.loadTask = task;
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    TrackInfoDialogListener listener = new TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        // Bundled item
                        AssetInfoTask task = new AssetInfoTask(listener);
                        Radio63380.this.loadTask = task;
                        try {
                            // For bundled items the asset path is the playlist folder getFolder() joined
                            // with getUri(). For example, folder "music" and "a.mp3" give
                            // "music/a.mp3"; with a null or empty folder, getUri() is used alone.
                            String path = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd() of the bundled asset is handed to the task; an IOException
                            // abandons the load, clears the task and item, and posts
                            // ShowTrackInfoRunnable for the item on the handler instead.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Radio63380.this.loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileLoadTask task = new FileLoadTask(listener);
                        Radio63380.this.loadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // Can't load info
                if (handler != null) {
                    // With no item to load, TrackInfoErrorRunnable is posted to the handler rather
                    // than run inside onPrepareDialog().
                    handler.post(new TrackInfoErrorRunnable(this));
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
        // Only an expandable playlist is refreshed on restart, chosen by the manager's last
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
        // status leaves the playlist alone.
        super.onRestart();
        // Reload or re-expand the playlist depending on what the playlist manager last did
        if (playlistExpandable) {
            ActivityTracker.restartTracking();
            PlaylistStatus status = Radio63380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist (pass max age of 1 day)
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // listState is held until onResume(), which applies it to the list and clears it so it is
        // used once.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore instance state for list
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Restore list
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set while a configuration change keeps the instance; onPause() resets it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate() and onRestoreInstanceState(). listState is also kept
        // in the field, where onResume() applies it.
        super.onSaveInstanceState(outState);

        // Save the list
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item is written only when present; otherwise onCreate() reads null for it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate() falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // onStart() refreshes the action bar, reads the player type, binds to the service if no
        // bind is live or pending, registers three receivers and refreshes the now-playing views.
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        MenuHelper.refreshActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // connected or bindRequested means a bind is already live or pending, so binding again is
        // skipped; onStop() clears both.
        if (!connected && !bindRequested) {
            // Bind to the service
            bindRequested = true;
            // PLAYER_TYPE is the same value the play button sends.
            Intent intent = new Intent("com.galvobex.mderadio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
            bindService(intent, radioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop() unregisters it and
        // nulls the field, so each one is registered at most once per start.
        if (audioServiceReceiver == null) {
            // Register to receive updates from the audio service
            IntentFilter intentFilter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galvobex.mderadio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive updates from the ringtone service
            IntentFilter intentFilter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case updateNowPlaying() leaves the views
        // unchanged.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Check the playlist manager service status
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            if (!Radio63380_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled with interruption allowed and dropped.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // Both flags are reset so the next onStart() binds again, also after a bind that was
        // requested but not yet connected.
        if (connected || bindRequested) {
            // Unbind from the service
            unbindService(radioServiceConnection);
            connected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are released, so the next use looks them up again;
        // hideRefreshing() removes the spinner and any pending request for it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

        ActivityTracker.stopTracking();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /** Receiver for audio service messages */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /** Radio activity (so the broadcast receiver has access to the activity) */
        final Radio63380 radio;

        /**
         * Construct an audio service receiver, passing in the running activity.
         * 
         * @param radio
         *            Radio activity
         */
        public AudioServiceReceiver(Radio63380 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is unbound or plays some other
            // playlist.
            if (radio.isPlayingPlaylist()) {
                if ("com.galvobex.mderadio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galvobex.mderadio.extra.STATE");
                    // PlaybackState.valueOf() needs the exact constant name; a missing STATE extra
                    // or an unknown name throws rather than reaching the default case.
                    switch (PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title, the pause button and a steady time
                    // view, and resets the seek bar and time to zero.
                    case Preparing:
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        if ((radio.progressController != null) && (radio.timeCurrentView != null)) {
                            radio.progressController.stopBlinking();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Reset the seek bar
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    case Playing:
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        if ((radio.progressController != null) && (radio.timeCurrentView != null)) {
                            radio.progressController.stopBlinking();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the progress controller's blinking,
                    // which Preparing, Playing and Stopped stop again.
                    case Paused:
                        radio.updatePlayPauseButtons(false);
                        if (radio.progressController != null) {
                            radio.progressController.startBlinking();
                        }
                        break;
                    case Stopped:
                        // Set the seekBar to zero
                        if (radio.seekBar == null) {
                            // Stopped is the only state that looks the seek bar up when it is not
                            // cached.
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);
                        if ((radio.progressController != null) && (radio.timeCurrentView != null)) {
                            radio.progressController.stopBlinking();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track string.
                        if ((radio.statusText != null) && (!radio.statusText.equals(radio.getString(R.string.no_track)))) {
                            radio.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    // Update list so showing correct state
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galvobex.mderadio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same position drives the seek bar, when one is cached, and the time
                    // text; a missing extra counts as 0.
                    if (radio.seekBar != null) {
                        int position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(position);
                        radio.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.galvobex.mderadio.extra.SEEK_POSITION", 0);
                        radio.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galvobex.mderadio.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. While the service is
                    // stopped, a new text is blanked if the title shows anything other than
                    // no_track; for example status "Song" and new text "Other" give an empty
                    // title, while a no_track status lets "Other" through.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = radio.getString(R.string.no_track);
                    } else {
                        if ((radio.audioService != null)
                                && (radio.audioService.getPlaybackState() == PlaybackState.Stopped)) {
                            if ((radio.statusText != null)
                                    && (!radio.statusText.equals(radio.getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    radio.setTrackTitle(nowPlayingText);
                } else if ("com.galvobex.mderadio.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.galvobex.mderadio.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title; a missing one leaves the title
                    // as it was.
                    String errorMessage = intent.getStringExtra("com.galvobex.mderadio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        radio.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Receiver for audio cache service messages */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /** Radio activity (so the broadcast receiver has access to the activity) */
        final Radio63380 radio;

        /**
         * Construct an audio cache service receiver, passing in the running activity.
         * 
         * @param activity
         *            Radio activity
         */
        public AudioCacheServiceReceiver(Radio63380 activity) {
            this.radio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receiver for ringtone/notification/alarm sound messages */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /** Radio activity (so the broadcast receiver has access to the activity) */
        final Radio63380 radio;

        /**
         * Construct a ringtone receiver, passing in the running activity.
         * 
         * @param activity
         *            Audio activity
         */
        public SetRingtoneReceiver(Radio63380 activity) {
            this.radio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.galvobex.mderadio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /** Receiver for playlist manager messages */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio63380 radio;

        public PlaylistManagerReceiver(Radio63380 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Get the current playlist from the playlist manager service
            if ("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before radio.playlist is replaced below, so it compares the service's
                // playlist with the playlist the activity held before this load. It is true when
                // the service holds no playlist at all, or when getPlaylist().isSamePlaylist() matches that old playlist.
                // It decides the second hand-over further down.
                boolean isPlayingRadioPlaylist = (radio.audioService != null
                        && (radio.audioService.getPlaylist() == null
                        || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

                // Set up variables
                RepeatMode repeatMode = RepeatMode.OFF;
                // Repeat always resets to OFF on load, while the playlist mode is read before
                // radio.playlist is replaced, so the previous playlist's mode (or the service's,
                // or SEQUENTIAL) carries into the loaded one.
                PlaylistMode playlistMode = radio.getPlaylistMode();

                // Without a playlist from the manager nothing below runs: no list update, no save
                // and no hand-over to the service.
                Playlist currentPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    radio.playlist = currentPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);

                    // The labelled block lets the non-matching case leave early, skipping both the
                    // playback-state carry-over and the hand-over to the service.
                    applyPlaylist: {
                        if ((radio.audioService != null) && (radio.playlist != null)) {
                            Playlist servicePlaylist = radio.audioService.getPlaylist();
                            // Set current index in new playlist
                            if (servicePlaylist != null) {
                                Playlist.isLoggingEnabled();

                                // When the service already holds this exact playlist object, the
                                // index recalculation is skipped and only the playback state is
                                // carried over. When it holds a different one that servicePlaylist.isSamePlaylist() still
                                // matches, the service's current track is located in the new
                                // playlist. When servicePlaylist.isSamePlaylist() does not match, the block is left without
                                // touching the service, and the service keeps playing its own
                                // playlist.
                                if (!servicePlaylist.isIdentical(radio.playlist)) {
                                    if (servicePlaylist.isSamePlaylist(radio.playlist)) {
                                        // The service's index is kept only if it is not -1 and
                                        // servicePlaylist.getItem(index) is still the item the service reports as
                                        // current (getCurrentItem()). Otherwise getCurrentItem() is looked up in the loaded
                                        // playlist, first as an item and then by its getUri() value. If
                                        // the service has no current item, the index becomes -1.
                                        int index = servicePlaylist.getCurrentIndex();
                                        AudioItem current = null;

                                        // Check that the service's current index still points at its current item
                                        if (index == -1 || !AudioItem.isSameItem(
                                                servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                                            // Look up the service's current item in the loaded playlist
                                            current = radio.audioService.getCurrentItem();
                                            if (current != null) {
                                                // Use index of item
                                                index = radio.playlist.indexOf(current);
                                                if (index == -1) {
                                                    // Fall back to matching by URI
                                                    index = radio.playlist.indexOfUri(current.getUri());
                                                }
                                            } else {
                                                // No current item from audio service
                                                index = -1;
                                            }
                                        }
                                        // A failed lookup leaves -1 here. The isValidIndex() check keeps that
                                        // value, or any other out-of-range value, from reaching
                                        // setCurrentIndex(), so the new playlist keeps its own selection.
                                        if (radio.playlist.isValidIndex(index)) {
                                            radio.playlist.setCurrentIndex(index);
                                        }
                                    } else {
                                        // Do not apply a non-matching playlist
                                        break applyPlaylist;
                                    }
                                }

                                // Carry over the service's playback state
                                radio.playlist.setPlaybackState(radio.audioService.getPlaybackState());
                            }

                            // Hand the playlist to the audio service
                            radio.audioService.setPlaylist(radio.playlist);
                            radio.audioService.syncState();
                        }
                    }

                    // updateList() also runs the one-time startup playback check, which can now
                    // start playback if the service is bound.
                    radio.updateList(radio.getListView());

                    // The freshly loaded playlist is saved back through the manager.
                    radio.savePlaylist();

                    // This may hand the playlist over a second time. It matters when the block
                    // left early: if the service's playlist matched the activity's old playlist
                    // but not the loaded one, the loaded playlist is still handed over here.
                    if (isPlayingRadioPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.syncState();
                    }

                    // Refresh buttons and status
                    radio.updateNowPlaying();
                    // A paused service playing this playlist restarts the blinking, which
                    // updateNowPlaying() does not touch.
                    if ((radio.audioService != null) && (radio.isPlayingPlaylist())
                            && (radio.audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (radio.progressController != null) {
                            radio.progressController.startBlinking();
                        }
                    }
                }
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                radio.expandPlaylist();
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as in the PLAYLIST_LOADED branch, except that no
                // savePlaylist() call follows and the spinner is hidden at the end even when the
                // manager returned no playlist.
                boolean isPlayingRadioPlaylist = (radio.audioService != null
                        && (radio.audioService.getPlaylist() == null
                        || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

                // Set up variables
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = radio.getPlaylistMode();

                Playlist currentPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    radio.playlist = currentPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);

                    applyPlaylist: {
                        if ((radio.audioService != null) && (radio.playlist != null)) {
                            Playlist servicePlaylist = radio.audioService.getPlaylist();
                            // Set current index in new playlist
                            if (servicePlaylist != null) {
                                Playlist.isLoggingEnabled();

                                if (!servicePlaylist.isIdentical(radio.playlist)) {
                                    if (servicePlaylist.isSamePlaylist(radio.playlist)) {
                                        int index = servicePlaylist.getCurrentIndex();
                                        AudioItem current = null;

                                        // Check that the service's current index still points at its current item
                                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                                            // Look up the service's current item in the loaded playlist
                                            current = radio.audioService.getCurrentItem();
                                            if (current != null) {
                                                // Use index of item
                                                index = radio.playlist.indexOf(current);
                                                if (index == -1) {
                                                    // Fall back to matching by URI
                                                    index = radio.playlist.indexOfUri(current.getUri());
                                                }
                                            } else {
                                                // No current item from audio service
                                                index = -1;
                                            }
                                        }
                                        if (radio.playlist.isValidIndex(index)) {
                                            radio.playlist.setCurrentIndex(index);
                                        }
                                    } else {
                                        // Do not apply a non-matching playlist
                                        break applyPlaylist;
                                    }
                                }

                                // Carry over the service's playback state
                                radio.playlist.setPlaybackState(radio.audioService.getPlaybackState());
                            }

                            // Hand the playlist to the audio service
                            radio.audioService.setPlaylist(radio.playlist);
                            radio.audioService.syncState();
                        }
                    }

                    radio.updateList(radio.getListView());

                    if (isPlayingRadioPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.syncState();
                    }
                }
                radio.hideRefreshing();
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.galvobex.mderadio.Radio63380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other statuses leave it. A
                // missing STATUS extra is ignored, but a name that is not a PlaylistStatus
                // constant makes valueOf() throw.
                String err = intent.getStringExtra("com.galvobex.mderadio.PlaylistManager.extra.STATUS");
                if (err != null) {
                    switch (PlaylistStatus.valueOf(err)) {
                    case ERROR_EXPANDING:
                        radio.hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
