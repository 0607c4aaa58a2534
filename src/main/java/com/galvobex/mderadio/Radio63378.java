/*
 * Shows one radio station's track list with play, pause and stop controls, and drives a bound
 * AudioService to play it. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the Radio63378_PlaylistManager service, which answers by
 * broadcast to the playlist receiver. That receiver replaces the playlist field, merges it into
 * the service through syncServicePlaylist and redraws via updateList. onStart binds the service
 * and registers three receivers; onStop unbinds, unregisters and drops cached views. Those views
 * are looked up again on demand. Track info flows from the context menu through
 * pendingTrackInfoItem to the dialogs, and the trackInfo fields survive recreation through the
 * saved-instance bundle.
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
import android.text.format.DateUtils;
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
 * onClick switches on the clicked view's id; onCreate registers it on the play, pause and stop
 * buttons.
 */
public class Radio63378 extends SherlockListActivity implements View.OnClickListener {	
	/**
	 * Group ids tell onContextItemSelected which action a context entry means; the entry's item id
	 * carries the list position.
	 */
	private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUPID_PLAY_FROM_CACHE = 14;
	private static final int CONTEXT_MENU_GROUPID_PLAY_FROM_NETWORK = 15;
	private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUPID_STOP = 17;
	private static final int CONTEXT_MENU_GROUPID_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUPID_REMOVE_FROM_CACHE = 19;

    /**
     * Ids for showDialog; onCreateDialog also answers id 0 through DialogFactory.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * -1 means the action bar color is not resolved yet; onCreate fills it in once.
	 */
	private int themeId = -1;

	/**
	 * These flags gate both adding entries in onCreateContextMenu and acting on them in
	 * onContextItemSelected; ringtone, notification and alarm start false, so those entries stay
	 * hidden unless the flags change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean hasShareAction = false;
	/**
	 * Decides whether onStop saves the playlist and onRestart reloads or re-expands it; kept
	 * across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Item whose info the loading dialog fetches; it must be set before
	 * showDialog(DIALOG_LOADING_TRACK_INFO), and it is saved as GettingTrackInfo.
	 */
	AudioItem pendingTrackInfoItem;

	boolean blinkOn = false;

	/**
	 * Added to adapter positions to get playlist indices in the list-click and context-menu
	 * handlers.
	 */
	private int positionOffset;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True only on a fresh create; updateList uses it once to decide whether to start track 0,
	 * then clears it.
	 */
	boolean needsPlaylistSync;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Values shown by the track info dialog; onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info description, captured on save while the dialog shows.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Track info task in flight; onDestroy cancels it.
	 */
	LoadTask currentLoadTask;

	/**
	 * Null whenever no service is bound and after onDestroy, so callers check it before use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Read from preferences in onStart; the start and play intents built here send the STREAM code
	 * regardless.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text given to setTrackTitle; the receivers compare it with the no_track
     * string, and it is saved as StatusText.
     */
    String statusText;

	/**
	 * One toast is reused so a new message replaces the text on screen instead of queueing another
	 * toast.
	 */
	private Toast toast = null;

	/**
	 * Bound to the thread that creates the activity; track info results and errors are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * onStart binds only when serviceConnected and serviceBindRequested are both false; onStop
	 * unbinds when either is set and clears both, so binds and unbinds stay paired.
	 */
	boolean cacheBound;
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	Playlist playlist;
	AudioCache pendingTask;

	/**
	 * List scroll state from the saved bundle; onResume applies it once, then clears it.
	 */
	private Parcelable listState;
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    private MenuItem refreshMenuItem;

    private TextView trackTitleView;
    private ImageView albumArtView;
	SeekBar seekBar;
	TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * onStop cancels it and drops the reference.
	 */
	private Radio63378CacheUpdateTask cacheUpdateTask;

	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new Radio63378CacheConnection(this);
	
	/**
	 * Drives the blinking time text while playback is paused.
	 */
	ProgressController trackProgress = new ProgressController(new Radio63378BlinkRunnable(this));
	Runnable progressUpdater = new Radio63378ProgressUpdater(this);

    private View trackInfoView;

	private Radio63378$AudioServiceReceiver audioServiceReceiver;
	private Radio63378$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio63378$SetRingtoneReceiver setRingtoneReceiver;

	static boolean enableLogging = true;
	
	private String getItemDescription(AudioItem item) {
		// Builds "title (album, artist, year)" with only the non-empty parts and ", " between
		// them, then appends the uri when the item asks for it. Title "Song" with artist "Band"
		// and year "1999" gives "Song (Band, 1999)". An empty title falls back to the uri alone,
		// and a null item gives an empty description. The result is always passed through the
		// listening_to format.
		String description = "";
		
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					description = description + " (";
					if (hasAlbum) {
						description = description + album;
						if (hasArtist) {
							description = description + ", " + artist;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					}
					else if (hasArtist) {
						description = description + artist;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description = description + year;
					}
					description = description + ")";
				}
				if (item.shouldShowUri()) {
					// Adds the space only when there is already text, so a uri never starts with a
					// stray space.
					boolean hasDescription = description.length() > 0;
					if (hasDescription) {
						description = description + " ";
					}
					description = description + item.getUri();
				}
			} else {
				String url = item.getUri();
				
				if (url != null && url.length() > 0) { 
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	
    private void setItemAsSound(int selectedItemPosition, int sound) {
    	// Checks run in order, and the first failure shows a long toast: storage mounted, playlist
    	// present, valid index, not a live stream, and for ringtones a phone radio. On success
    	// SetRingtoneService is started with the item, the playlist folder and the sound type, and
    	// its result comes back by broadcast. Sound must be one of the three RingtoneManager
    	// types, because getSoundTypeName throws for anything else on the error paths.
    	String state = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
		    	AudioItem ringtoneItem = null;
		    	
		    	if (playlist.isValidIndex(selectedItemPosition)) {
		    		ringtoneItem = playlist.getItem(selectedItemPosition);
		    	}
		    	if (ringtoneItem != null) {
		    		if (ringtoneItem.getTrackType().isLiveStream()) {
		    			Toast.makeText(Radio63378.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
		    		} else {
		        		TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		        		// True when no telephony manager is available or the device has a phone
		        		// radio; notification and alarm sounds skip this check.
		        		boolean phoneAccess = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		        		
		        		if (phoneAccess || sound != RingtoneManager.TYPE_RINGTONE) {
			        		Intent serviceIntent = new Intent(Radio63378.this, SetRingtoneService.class);
			        		serviceIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
			        		serviceIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			        		serviceIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", sound);
			        		startService(serviceIntent);
			    		} else {
			    			Toast.makeText(Radio63378.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		}
		    		}
		    	} else {
		    		Toast.makeText(Radio63378.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
	    		Toast.makeText(Radio63378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText(Radio63378.this, getString(R.string.unable_to_set_no_external_storage, 
    				getSoundTypeName(sound)), 
    				Toast.LENGTH_LONG).show();
    	}
    }
	
	private void loadPlaylist(long maxAgeMilliseconds) {
    	// Asks the playlist manager to load the stored JSON playlist, with a maximum age in
    	// milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the
    	// playlist receiver.
    	Intent playlistIntent = new Intent("com.galvobex.mderadio.Radio63378.PlaylistManager.action.LOAD", null, this, 
    			Radio63378_PlaylistManager.class);
    	playlistIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63378_playlist.json");
    	playlistIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(playlistIntent);
	}
    
    void updateList(ListView listView) {
    	// A null list view makes the whole call a no-op. The first call creates the adapter; later
    	// calls swap the playlist into the existing one, which relies on the adapter always being
    	// a PlaylistAdapter.
    	if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63378));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll spot saved by saveListPosition, as an index plus a pixel
				// offset; defaults are the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(listIndex, listTop);
			}
	    	if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts from track 0 when the service asks for playback, or when a start was
				// requested for a different playlist. For example, shouldStartPlayback false,
				// wasStartRequested true and a different service playlist give true, so
				// playTrack(0) runs.
				boolean needsReload = audioService.shouldStartPlayback() || (audioService.wasStartRequested() && !samePlaylist);
				if (needsReload) {
					playTrack(0);
				} 
				needsPlaylistSync = false;
	    	}
    	}
    }
    
    private void setPlaylistMode(PlaylistMode mode, String message) {
    	// Sets the mode on the activity's playlist and on the service's playlist, which may be
    	// different objects, then stores the mode name under PLAYLIST_MODE with a synchronous
    	// commit.
    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
    	}
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.setPlaylistMode(mode);
    	}
    	SharedPreferences prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { 
		        editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();    
            }
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    private void setRepeatMode(RepeatMode mode, String message) {
    	// Sets the mode through the service and on the activity's playlist, then stores its name
    	// under REPEAT_MODE; the message, if any, is shown as a toast.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	
    	SharedPreferences prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { 
		        editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();    
            }
    	}
    	
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
	private void showToast(String message) {
		// Null or empty messages are ignored; the toast is created lazily with empty text and its
		// text is replaced on each call.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio63378.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isNowPlaying) {
		// Pause shows only when isNowPlaying is true and the service plays this playlist;
		// otherwise play shows. So exactly one of the two is visible when both views exist. Views
		// are looked up lazily because onStop does not keep them.
		boolean playingThisPlaylist = isNowPlaying && this.isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the given track has a cached copy on disk.
	 */
	boolean isTrackCached(String uri) {
		// Evaluation order keeps getFilePath from being called without a bound cache service or
		// with an empty uri.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	void playTrack(int position) {
		// The list adapter must already exist, since the item is read from it rather than from the
		// playlist. On success the service gets the playlist, resume is disabled, and a play
		// intent carrying the index is sent. Then either a bind is requested or the UI is
		// refreshed right away.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem currentItem = (AudioItem)getListAdapter().getItem(position);
		
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncState();
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next refreshPlaybackUi write the service's
			// now-playing text into the title.
			trackTitleView = null;

			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// When the service has no playlist, the new one is handed over as it is.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service still holds the activity's current playlist object, index
				// matching is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service playing some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Keeps the service playlist's index if its item matches the service's current
					// item. Otherwise the current item is searched in the new playlist, first by
					// item and then by uri. For example, if the service's item sits at index 5 of
					// the new list, the index becomes 5. No match leaves -1, and the new
					// playlist's index is not changed.
					if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentSong = audioService.getCurrentItem();
						if (currentSong != null) {
							currentIndex = newPlaylist.indexOf(currentSong);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentSong.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so the new playlist reports the same state
				// it is replacing.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncState();
		}
	}

	void setTimeText(String time) {
		// Lazy lookup, because onStop and other paths may leave the cached view null.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String name;
		
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	void setTrackTitle(String title) {
        // statusText is updated even when no title view can be found, so the text is still saved
        // and compared.
        statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void stopProgressBlink() {
		// Does nothing while the time view is not cached; after stopping, the time text is forced
		// visible.
		if (trackProgress != null && currentTimeView != null) {
			trackProgress.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startProgressBlink() {
		if (trackProgress != null) {
			trackProgress.startBlinking();
		}
	}

	void resetSeekBar() {
		// Zeroes the bar when it can be found and always resets the time text to 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	final void expandPlaylist() {
    	// Builds an empty playlist shell with the fixed id and current modes, then parks it in the
    	// manager's static slot. The EXPAND request passes the resource array ids, the file name
    	// and a save-after-expanding flag. The answer comes back as PLAYLIST_EXPANDED or ERROR,
    	// and both hide the spinner shown here.
    	Intent stationIntent = new Intent("com.galvobex.mderadio.Radio63378.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
    			Radio63378_PlaylistManager.class);
    	Playlist shell = (new PlaylistBuilder(this))
        		.setId("Radio63378/radio_playlist_357615_10265_63378")
        		.setExpansionMode(ExpansionMode.AUTOMATIC)
        		.setPlaylistMode(getPlaylistMode())
        		.setRepeatMode(RepeatMode.OFF)
        		.setActivityClassName(getClass().getName())
        		.build();
    	if (shell != null) {
        	Radio63378_PlaylistManager.setCurrentPlaylist(shell);
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", 
	    		R.array.Radio63378_track_files);
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", 
	    		R.array.Radio63378_track_titles);
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	    		R.array.Radio63378_track_descriptions);
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
		    	R.array.Radio63378_track_types);
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", 
	    			"Radio63378_playlist.json");
	    	stationIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	    			true);
	    	startService(stationIntent);
			showRefreshProgress();
    	} else {
    		Toast.makeText(Radio63378.this, 
    			R.string.unable_to_expand_playlist, 
    			Toast.LENGTH_LONG).show();
    		updateList(getListView());
    	}
	}
	
	final PlaylistMode getPlaylistMode() {
		// Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
		// exists.
		PlaylistMode result = null;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

    private void saveListPosition() {
        // Stores the first visible row and its top offset, which may be negative when the row is
        // partly scrolled off. An index of 4 with a top of -12 is later restored by
        // setSelectionFromTop(4, -12). Playback state and current index are stored as well when a
        // playlist exists.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { 
		        editor.putInt("listIndex", firstVisiblePosition);
		        editor.putInt("listTop", top);
		        if (playlist != null) {
	        		editor.putString("playerState", playlist.getPlaybackState().name());
			        editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        editor.commit();    
            }
    	}
    }
    
    final boolean isServicePlayingPlaylist() {
    	// False when either side is missing; otherwise the playlists' isSamePlaylist decides.
    	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private Intent createShareIntent() {
		// Prefers the service's now-playing text unless it is empty or equals no_track, then
		// appends the item's uri when shown. Without a service track it uses the selected playlist
		// item's description. An empty result falls back to the station name.
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShowUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = getItemDescription(playlist.getCurrentItem());
		} 
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, MenuHelper.getStationName(Radio63378.this, themeId));
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return sendIntent;
    }
	
	private void showRefreshProgress() {
		// Before the options menu exists there is no item to put the spinner on, so the request is
		// remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	final void hideRefreshProgress() {
		// Clearing the flag too stops a later onCreateOptionsMenu from bringing back a spinner
		// that was already dismissed.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
	final void refreshPlaybackUi() {
		// Acts only when the service plays this playlist. A position of -1 shows 0:00. While
		// playing, the progress updater is posted to run after 1000 ms. The buttons follow the
		// service's isPlaying.
		if (audioService != null && this.isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
    	// The playlist goes to the manager through its static slot, not through the intent, and
    	// the save request names the same JSON file that loadPlaylist reads.
    	Intent playlistIntent = new Intent("com.galvobex.mderadio.Radio63378.PlaylistManager.action.SAVE", null, this, 
    			Radio63378_PlaylistManager.class);
    	playlistIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio63378_playlist.json");
    	Radio63378_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(playlistIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onActivityBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play resends the playlist with its current index, or 0 when there is none. Prev and next
		// go through the service when it plays this playlist; otherwise they move the local index
		// and redraw the list. Shuffle toggles the mode. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
		// and back to OFF, read from the activity's playlist, so a null playlist always moves to
		// ONE_TRACK.
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (this.isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(Radio63378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (this.isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(Radio63378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	    			this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
	    			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
	    			this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
				case ONE_TRACK:
	    			this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the adapter position stored by onCreateContextMenu, and positionOffset
		// turns it into a playlist index. An id of -1 or an unknown group is passed to super.
		// Every other group returns true, even when its checks fail and nothing happens.
		boolean result;
		int itemId = item.getItemId();
		
		if (itemId != -1) {
			int position = positionOffset + itemId;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUPID_RINGTONE:
				// The allow flags are checked again here, not only when the entries are added.
				if (ringtoneAllowed) { 
					this.setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUPID_NOTIFICATION:
				if (notificationAllowed) { 
					this.setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUPID_ALARM:
				if (alarmAllowed) { 
					this.setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_GROUPID_SHARE:
				if (shareAllowed) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String shareText = getItemDescription(shareItem);
							// An empty description falls back to naming the station.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, MenuHelper.getStationName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(position);
					if (trackInfoItem != null) {
						trackInfoItem.getTrackType().isLiveStream();
						// The pending item must be set before showDialog, because onPrepareDialog
						// reads it to start the load.
						this.pendingTrackInfoItem = trackInfoItem;
						this.showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					
					// Only downloadable items that are not live streams are fetched. The bound
					// cache service is called directly when present; otherwise the download is
					// started through an intent with autoplay on.
					if (cacheItem != null && cacheItem.isDownloadable() && 
							!cacheItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.getUri(), false, true);
						} else {
			    			Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", 
			    					null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", cacheItem.getUri());
			    			cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
			    			startService(cacheIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_DOWNLOAD:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					
					if (cacheItem != null && cacheItem.isDownloadable() && 
							!cacheItem.getTrackType().isLiveStream()) {
						// Same path as download-and-play, but autoplay is off.
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.getUri(), false, false);
						} else {
			    			Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", 
			    					null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", cacheItem.getUri());
			    			cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
			    			startService(cacheIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
		    			audioCacheService.cancelDownload(cacheItem.getUri());
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_PLAY_FROM_CACHE:
				this.playTrack(position);
				break;
			case CONTEXT_MENU_GROUPID_PLAY_FROM_NETWORK:
				this.playTrack(position);
				break;
			case CONTEXT_MENU_GROUPID_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (this.audioService != null && playlist != null
						&& playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					this.audioService.syncState();
					this.audioService.setResumeEnabled(false);
		    		startService(new Intent(this.audioService.getPauseAction(), null, Radio63378.this, 
		    				this.audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUPID_STOP:
				if (this.audioService != null && playlist != null
						&& playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					this.audioService.syncState();
					this.audioService.setResumeEnabled(false);
		    		startService(new Intent(this.audioService.getStopAction(), null, Radio63378.this, 
		    				this.audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUPID_RESET_PROGRESS:
				if (this.audioService != null && playlist != null) {
					boolean needRefresh;
					// For the current track, the service's position is reset as well. For any
					// other track only the cached progress is zeroed. Either way the list redraws,
					// unless nothing could be changed.
					if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    			this.audioService.syncState();
		    			this.audioService.setResumeEnabled(false);
		    			this.audioService.resetPosition();
			    		if (audioCacheService != null) {
			    			audioCacheService.setProgress(playlist.getItemUri(position), 0);
			    		}
			    		needRefresh = true;
		    		} else if (audioCacheService != null) {
		    			audioCacheService.setProgress(playlist.getItemUri(position), 0);
		    			needRefresh = true;
					} else {
						needRefresh = false;
					}
					if (needRefresh) {
		    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
					}
				}
				break;
			case CONTEXT_MENU_GROUPID_REMOVE_FROM_CACHE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						// Deletes through the bound service when present, otherwise through a
						// DELETE intent to the cache service.
						if (audioCacheService != null) {
			    			audioCacheService.deleteCache(cacheItem.getUri());
						} else {
			    			Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE", 
			    					null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", cacheItem.getUri());
			    			startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the play, pause and stop buttons, sets up the themed action
		// bar and context menu, and restores saved state. It then chooses the playlist source:
		// load or expand through the manager, or build directly from resource arrays.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated layout's own id in place.
			controlsStub.setInflatedId(View.NO_ID); 
			// If inflation yields nothing, the stub is hidden so no empty space is left.
			View top = controlsStub.inflate();
			
			if (top == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView)top.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// If the color cannot be parsed, the title keeps its layout color.
						title.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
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

		if (themeId == -1) {
	    	themeId = MenuHelper.getActionBarColor(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this, "list"));
			MenuHelper.setActionBarColor(actionBar, themeId);
		}
		
		ListView listView = getListView();
		
		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// Android ARGB int: alpha 0x7F, about half opaque, over dark grey 0x333333.
			frostingView.setBackgroundColor(0x7F333333);
		}
        
		boolean hasTrackInfo = false;
		
		if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	// Either a fetch in progress or an open track info dialog counts as pending track
	    	// info.
	    	hasTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	       	statusText = savedInstanceState.getString("StatusText");
	       	if (statusText != null) {
	       		this.setTrackTitle(statusText);
	       	}
	       	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	       	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	       	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start without saved state may auto-start playback in updateList.
		needsPlaylistSync = savedInstanceState == null;
		
		// When the manager is idle, an expandable playlist is requested from it; otherwise the
		// playlist is built at once from resources and shown. While the manager is busy its
		// broadcast will deliver the playlist; a fresh start still learns whether the playlist is
		// expandable, and a running expansion shows the spinner.
		if (!Radio63378_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio63378_track_types, R.array.Radio63378_track_files);

			if (playlistIsExpandable == true) {
				needRefreshAction = true;
	        	// Asks for a playlist up to a day old, or passes 0 while track info is pending.
	        	loadPlaylist(!(showingTrackInfo || hasTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
	        	// We'll populate the list once we retrieve the playlist.
			} else {
				playlist = (new PlaylistBuilder(this)).setId("Radio63378/radio_playlist_357615_10265_63378").
					setTracks(this, R.array.Radio63378_track_files, R.array.Radio63378_track_titles, R.array.Radio63378_track_descriptions, 
					R.array.Radio63378_track_types).
					setExpansionMode(ExpansionMode.AUTOMATIC).
					setPlaylistMode(getPlaylistMode()).
					setRepeatMode(RepeatMode.OFF).
					setActivityClassName(getClass().getName()).
					build();
				updateList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio63378_track_types, R.array.Radio63378_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio63378_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		ActivityTracker.onActivityCreated(this);
		ActivityHelper.setup(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries are added with info.position as the item id, without the offset, and
		// onContextItemSelected adds the offset back. An invalid index adds no entries and no
		// title.
		int position = info.position + this.positionOffset;
		
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) { 
					menu.add(CONTEXT_MENU_GROUPID_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) { 
					menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
				} 
				if (alarmAllowed) { 
					menu.add(CONTEXT_MENU_GROUPID_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
				} 
				if (shareAllowed) { 
					menu.add(CONTEXT_MENU_GROUPID_SHARE, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are built once per id and reused; onPrepareDialog refreshes their contents each
		// time one is shown.
		Dialog dialog;
		
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The OK listener and the cancel listener both receive this activity.
			dialog = builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Radio63378ClickListener(this))
				.setOnCancelListener(new Radio63378DismissCancelListener(this))
				.create();
			break;
		case DIALOG_LOADING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the loading dialog goes to a listener that receives this activity.
			progressDialog.setOnCancelListener(new Radio63378CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	// The share provider gets a fresh intent each time the menu is built; without
    	// hasShareAction the share item is removed.
    	if (hasShareAction) {
    		MenuItem shareMenuItem = menu.findItem(R.id.share);
    		if (shareMenuItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
	    		shareActionProvider.setShareHistoryFileName("share_history.xml");
	    		shareActionProvider.setShareIntent(createShareIntent());
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	inflater.inflate(R.menu.default_options_menu, menu);
    	
    	// The refresh item is kept only when needed; a spinner request deferred by
    	// showRefreshProgress is applied here.
    	if (needRefreshAction) {
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady) {
        		showRefreshProgress();
        	}
    	} else {
        	this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
    	// Any track info task still running is cancelled, and the album art drawables are
    	// released.
    	ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}
		pendingTrackInfoItem = null;
		
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative indices are ignored; anything else starts playback of that track.
		int trackIndex = this.positionOffset + position;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// A false result passes the item on to MenuHelper and then to super. The shuffle items set
    	// false after changing the mode, so those handlers also see them. The repeat items set
    	// false only when there is no playlist.
    	boolean result = true;
    	
    	switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll spot is saved before the expansion replaces the list contents.
			saveListPosition();

			expandPlaylist();
			
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService as = audioService;
			}
			Toast.makeText(Radio63378.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
    	default:
    		result = false;
		}
    	if (!result) {
    		result = MenuHelper.handleOptionsItem(this, item);
    	}
    	if (!result) {
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
    
    @Override
	protected void onPause() {
    	ActivityTracker.pauseTracking();
    	ActivityTracker.onActivityPaused(this);
		super.onPause();
		
		// Saving here lets updateList restore the scroll spot after the playlist is reloaded.
		saveListPosition();
		
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the track info dialog, each section shows its heading, rule and text only when the
		// matching field is non-empty. For the loading dialog, it picks a loader for the pending
		// item and starts it.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							// An empty or missing title shows the track_has_no_title string
							// instead of hiding the row.
							titleTextView.setText(this.getString(R.string.track_has_no_title));
						}
					}
			
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
			
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll is applied after the description has
								// been laid out.
								scrollView.post(new Radio63378ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			final AudioItem showTrackInfoItem = pendingTrackInfoItem;
			
			if (showTrackInfoItem != null) {
				// Live streams are queried through StreamInfoTask on the uri. Assets are read
				// through AssetInfoTask on an opened file descriptor. Anything else goes through
				// FileLoadTask on the uri. Each task is kept in currentLoadTask so onDestroy can
				// cancel it.
				if (showTrackInfoItem.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = showTrackInfoItem;
					StreamInfoCallback callback = new StreamInfoCallback(this, showTrackInfoItem);
					StreamInfoTask task = new StreamInfoTask(callback);
					currentLoadTask = task;
					task.execute(new String[] { showTrackInfoItem.getUri() });
				} else {
					pendingTrackInfoItem = showTrackInfoItem;
					Radio63378TrackLoadCallback callback = new Radio63378TrackLoadCallback(this, showTrackInfoItem);
            		if (showTrackInfoItem.isAsset()) {
            			AssetInfoTask task = new AssetInfoTask(callback);
            			currentLoadTask = task;
            			try { 
            				String streamName = showTrackInfoItem.getUri();
            				String folder = (playlist != null) ? playlist.getFolder() : null;
            				String streamPath;
	        				// The asset path is the playlist folder joined with the uri. Folder
	        				// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
	        				// uses the uri as it is.
	        				if (folder != null && !"".equals(folder)) {
	    						streamPath = folder + "/" + streamName;
	        				} else {
	        					streamPath = streamName;
	        				}
	        				task.execute(new AssetFileDescriptor[] { getAssets().openFd(streamPath) });

	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				// If the asset cannot be opened, the task and pending item are cleared
	        				// and the dialog is shown for the item without loaded details.
	        				currentLoadTask = null;
	        				pendingTrackInfoItem = null;
                			if (handler != null) {
                				handler.post(new Radio63378TrackInfoShower(this, showTrackInfoItem));
                			}
	        			}
            		} else {
                		FileLoadTask task = new FileLoadTask(callback);
                		currentLoadTask = task;
                		task.execute(new String[] { showTrackInfoItem.getUri() });
            		}
				}
			} else {
				if (handler != null) {
    				// With no pending item, an error toast is posted instead of starting a load.
    				handler.post(new Radio63378ErrorToast(this));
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
    	// An expandable playlist is re-expanded when the manager last expanded it, or reloaded
    	// when it last saved it; other statuses trigger nothing.
    	if (playlistIsExpandable) {
        	ActivityTracker.restartTracking();
    		PlaylistStatus status = Radio63378_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it to the list.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys written here must match the ones onCreate and onRestoreInstanceState read back.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
        
		if (pendingTrackInfoItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) { 
	        	// The scroll is read only while the dialog shows; otherwise the bundle gets no
	        	// TrackInfoScrollY and onCreate falls back to 0.
	        	this.trackInfoScrollY = scrollview.getScrollY();
	        	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
    
	@Override
	protected void onStart() {
		super.onStart();

    	ActivityTracker.onActivityStarted(this);
    	
        MenuHelper.refreshActionBar(this.getSupportActionBar(), themeId);

    	this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. Both flags are cleared in onStop, so the next onStart binds again.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent serviceIntent = new Intent("com.galvobex.mderadio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
			bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so none is registered twice.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio63378$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio63378$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galvobex.mderadio.Radio63378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Radio63378$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls in line with the service as soon as the activity starts.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
    	super.onStop();
    	
    	// The playlist is saved unless the manager is already saving or expanding.
    	if (playlistIsExpandable && !Radio63378_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	if (cacheUpdateTask != null) {
    		cacheUpdateTask.cancel(true);
    		cacheUpdateTask = null;
    	}

		if (serviceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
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
		// Cached title and seek bar views are dropped so they are looked up again; the spinner is
		// hidden so it cannot survive the stop.
		trackTitleView = null;

		seekBar = null;
		hideRefreshProgress();
    	ActivityTracker.stopTracking();
    }

	@Override
	protected void onUserLeaveHint() {
	}
}
