/*
 * Lists a radio playlist and drives an AudioService from it. onStart binds the service and
 * registers the audio, ringtone and playlist-manager receivers; onStop saves an expandable
 * playlist, unbinds the service and unregisters the receivers. The playlist either comes from the
 * playlist manager intent service, which loads Radio68227_playlist.json or expands the track
 * resource arrays, or is built at once from those arrays. The manager's broadcasts come back
 * through static helpers such as syncServicePlaylist and refreshListView. Buttons, list taps and
 * context-menu items become intents started at the service, and its state broadcasts update the
 * title, time and buttons. Shuffle and repeat are kept in shared preferences, and the list scroll
 * position in activity preferences.
 */
package com.galvobex.mderadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Radio68227 extends SherlockListActivity implements View.OnClickListener {

	static boolean enableLogging = true;
	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle. It is compared with the no-track string to decide
	 * whether a stop blanks the title, and it is saved and restored across recreation.
	 */
	String statusText;
	
	// Dialog ids.
	private static final int DIALOG_OPENING = 0;
	/**
	 * DIALOG_LOOKING_UP_ARTIST is the progress dialog whose preparation starts a metadata lookup;
	 * DIALOG_STREAM_INFO displays the fields that lookup collected.
	 */
	static final int DIALOG_STREAM_INFO = 2;
	static final int DIALOG_LOOKING_UP_ARTIST = 3;
	
	/**
	 * Field values for the track info dialog. onPrepareDialog shows each non-empty value with its
	 * heading and line, and hides all three when the value is empty. The values survive recreation
	 * through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState only
	 * while the dialog is showing, and otherwise defaults to 0 on restore.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is up. When it is restored true, onCreate loads the saved
	 * playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean retainingConfig;
	private BackgroundTask expandTask;
	/**
	 * This activity's playlist. The playlist-manager receiver replaces it with a new object when a
	 * load or expansion finishes, and isPlaylistActive compares it with the service's playlist.
	 */
	Playlist playlist;
	AudioService audioService;
	boolean cacheServiceBound;
	/**
	 * Used for download, pin, unpin, clear and delete. When it is null, pin, download and delete
	 * fall back to starting AudioCacheService with an intent, while unpin does nothing and clear
	 * only resets an active track.
	 */
	AudioCacheService cacheService;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it once refreshMenuItem is found, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable in
	 * onCreate and is restored from saved state.
	 */
	private boolean needRefreshAction;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast that showMessage creates once and then reuses, only changing its text before
	 * each show.
	 */
	private Toast toast = null;
	
	/**
	 * True when the track resources form a playlist that the manager can expand. It gates the load
	 * path in onCreate, the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	AudioCache pendingLookup;

	/**
	 * Added to every list position before that position is used as a playlist index. It is never
	 * assigned, so it stays 0 and positions equal indexes.
	 */
	private int listOffset;
	/**
	 * Posted with a one-second delay by updateNowPlaying while the service is playing.
	 */
	Runnable seekUpdater = new Radio68227ProgressUpdater(this);
	
	private static ActionBarHelper themeHelper = new ActionBarHelper();
	
	// Color of the action bar, or -1 if not yet known.
	int actionBarColor = -1;
	
	boolean blinkOn = false;
	
	/**
	 * Given an audio item, returns a string describing it.
	 * 
	 * @param item the audio item to describe.
	 * @return the string describing the item.
	 */
	private String describeItem(AudioItem item) {
		// The title gets album, artist and year appended in that order inside parentheses, joined
		// by commas, using only the non-empty parts. For example, title Song with no album, artist
		// A and year 1999 gives Song (A, 1999). A shoutcast URI then follows after a space.
		String description;
			
		if (item != null) {
			description = item.getTitle();
			
			if (description != null && description.length() > 0) {
				// We have a title. Add artist and album info if possible.
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean gotAlbum;
				boolean gotArtist;
				boolean gotYear;
					
				if (album != null && album.length() > 0) {
					gotAlbum = true;
				} else {
					gotAlbum = false;
				}
				
				if (artist != null && artist.length() > 0) {
					gotArtist = true;
				} else {
					gotArtist = false;
				}
				
				if (year != null && year.length() > 0) {
					gotYear = true;
				} else {
					gotYear = false;
				}
			
				if (gotAlbum || gotArtist || gotYear) {
					// Got at least one piece of extra information.
					description = description + " (";

					if (gotAlbum) {
						description = description + album;
		
						if (gotArtist) {
							description = description + ", " + artist;
						}
		
						if (gotYear) {
							description = description + ", " + year;
						}
					} else if (gotArtist) {
						description = description + artist;
						
						if (gotYear) {
							description = description + ", " + year;
						}
					} else if (gotYear) {
						description = description + year;
					}
					
					description = description + ")";
				}
				
				if (item.shouldShowUri()) {
					// Got shoutcast metadata.
					if (description.length() > 0) {
						description = description + " ";
					}
					
					description = description + item.getUri();
				}
			} else {
				// We have no title. Use the stream name if present.
				String streamName = item.getUri();
				
				// Without a title, the URI alone is used, or an empty string. The result is always
				// wrapped in the listening_to format, so even a null item yields that template
				// around an empty description.
				if (streamName != null && streamName.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Sets the track at the given list index as a sound.
	 * 
	 * @param type must be either RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
	private void setAsSound(int listIndex,
			int type) {
		// Checks run in this order: external storage mounted, playlist present, index valid, not a
		// live stream and, for ringtones only, a device that can place calls. Each failure shows a
		// long toast and starts nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Ok to set ringtone.
			AudioItem item;
			Playlist p;
			
			p = playlist;
			item = null;
			if (p != null) {
				if (p.isValidIndex(listIndex)) {
					item = p.getItem(listIndex);
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Can't set a live stream as a ringtone.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean canCall;
						TelephonyManager telMgr;
						
						// Ringtones are only allowed on devices that can
						// make phone calls.
						telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as able to call. Only a reported
						// PHONE_TYPE_NONE blocks, and it blocks ringtones only, not notification
						// or alarm sounds.
						if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							canCall = false;
						} else {
							canCall = true;
						}
			
						if (!canCall && type == RingtoneManager.TYPE_RINGTONE) {
							// Can't set a ringtone on a wifi-only device.
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// We can set this item as a ringtone.
							// Send the audioItem object, the playlist path, and the ringtone type to
							// the ringtone setter service.
							Intent ringtoneIntent;
							
							// The service is started, not bound, so its outcome can only come back
							// as one of the SetRingtoneService broadcasts registered for in
							// onStart.
							ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
							ringtoneIntent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} // end we can set the item as a ringtone
					} // end the selected item is not a live stream
				} else {
					// Can't find item.
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} // end can't find selected item
			} else {
				// No playlist.
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} // end no playlist
		} else {
			// Can't set a ringtone when external storage is not mounted.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} // end external storage is not mounted
	}

	/**
	 * Starts the playlist manager service to load the saved playlist.
	 * The service broadcasts a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED intent
	 * when it has done this.
	 * @param ifOlderThanMillisecs the maximum age of the saved playlist.
	 */
	private void loadPlaylist(
			long ifOlderThanMillisecs) {
		// The result arrives asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// so nothing here touches the playlist field. The second case makes the receiver fall back
		// to expandPlaylist.
		Intent i;
		
		// Load the playlist in an intent service.
		i = new Intent("com.galvobex.mderadio.Radio68227.PlaylistManager.action.LOAD", null, Radio68227.this, Radio68227_PlaylistManager.class);
		i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
		i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillisecs);
		startService(i);
	}	
	
	private void updateListView(ListView lv) {
		if (lv != null) {
			// The adapter is created on first use. Afterwards only its playlist is swapped, so the
			// list keeps the same adapter instance.
			if (getListAdapter() == null) {
				PlaylistAdapter a;
				
				a = new PlaylistAdapter(this,
							playlist,
							R.layout.audio_list_row_radio68227);
				setListAdapter(a);
			} else {
				PlaylistAdapter a;
				
				a = (PlaylistAdapter) getListAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}

			// Restore the saved position.
			SharedPreferences prefs;
			// Reads the listIndex and listTop values that saveListPosition wrote. Both default to
			// 0, which puts the first row at the top.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index;
				int top;
				
				// Restore playing position.
				index = prefs.getInt("listIndex", 0);
				top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}		
			
			// Kick off playback if appropriate.
			if (firstLoad && playlist != null && audioService != null) {
				// Got a playlist.
				boolean playlistActive;
									
				// On the first load after a fresh create, playback starts at track 0 if the
				// service asks for it, or if a start was requested while the service held a
				// different playlist. firstLoad is cleared only once this check has run with both
				// a playlist and a service, so later refreshes never restart playback.
				playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldStartPlayback() ||
						(audioService.wasStartRequested() && !playlistActive)) {
					// Activity was newly loaded and the playlist was loaded after
					// the player service thinks it started playback.
					// Start playback.
					playTrack(0);
				}
				
				firstLoad = false;
			}
		}
	}

	static void refreshListView(Radio68227 radio, ListView lv) {
		// Static entry point that lets the receiver classes run the private updateListView.
		radio.updateListView(lv);
	}

	/**
	 * Sets shuffle mode.
	 * @param playlistMode
	 */
	private void applyShuffleMode(
			PlaylistMode playlistMode,
			String message) {
		// The mode is applied to both the activity's playlist and the service's playlist, because
		// these can be different objects, and its name is then saved under PLAYLIST_MODE. A null
		// message, as the options menu passes, shows no toast.
		SharedPreferences prefs;
		Playlist servicePlaylist;
		
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		
		prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}
	
	/**
	 * Sets repeat mode.
	 * @param repeatMode
	 */
	private void applyRepeatMode(
			RepeatMode repeatMode,
			String message) {
		// The repeat mode is set through the service itself, then on the local playlist, and its
		// name is saved under REPEAT_MODE in the same preferences file as the shuffle mode.
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {		
			playlist.setRepeatMode(repeatMode);
		}
		
		prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Show status.
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playlistActive;
		
		// The pause button shows only when the service is playing and holds this activity's
		// playlist. In every other case, including another playlist playing, the play button shows
		// instead.
		playlistActive = isPlaying && isPlaylistActive();
		
		// Hide play button if we are playing and it is ours, otherwise,
		// show it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playlistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static void applyPlayPauseButtons(Radio68227 radio, boolean isPlaying) {
		// Static bridges like this one let the separate receiver classes call the private UI
		// methods.
		radio.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Returns whether the given file is present in the audio cache.
	 */
	static boolean isCached(Radio68227 radio, String fileName) {
		// Because of the short-circuit order, the path is built only when the service exists and
		// the name is non-empty. A null or empty name returns false without touching the file
		// system.
		return radio.cacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(radio.cacheService.getFilePath(fileName)).exists();
	}
	
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			// The current index is set before the item is read through getListAdapter(), which is
			// dereferenced unchecked, so an adapter must already be set.
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem track;
		
		track = (AudioItem) getListAdapter().getItem(trackNumber);
		if (track != null && audioService != null) {
			Intent playIntent;
			
			// Send the playlist to the service.			
			audioService.setPlaylist(playlist);
			// The service gets the playlist and syncs before the play intent is sent, so the
			// intent's TRACK_INDEX refers to the playlist the service now holds.
			audioService.syncState();
			audioService.setResumeEnabled(false);
			
			// Start the player service.
			playIntent = new Intent(audioService.getPlayAction(),
				null,
				Radio68227.this,
				audioService.getClass());
			playIntent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);
			
			// Clearing the cached title view makes the next updateNowPlaying look the view up
			// again and set the title from the service.
			trackTitleView = null;
			// When not yet bound, the play intent doubles as the bind intent, and bindInProgress
			// stops onStart from binding a second time. When already bound, the UI refreshes at
			// once.
			if (!serviceBound) {
				bindInProgress = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	static void playFirstTrack(Radio68227 radio) {
		radio.playTrack(0);
	}
	
	/**
	 * Together these flags make onStart bind at most once. onStop unbinds if either flag is set
	 * and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindInProgress = false;

	private ServiceConnection audioConnection = new Radio68227ServiceConnection(this);
	
	/**
	 * Starts blinking on Paused and stops it on every other handled state, toggling visibility
	 * through a helper built on this activity.
	 */
	ProgressController progressIndicator = new ProgressController(new Radio68227VisibilityToggler(this));
	
	/**
	 * Stops the progress indicator and shows the current time.
	 */
	static void stopProgressIndicator(Radio68227 radio) {
		// Stopping also makes the time view visible again, in case the blinking left it hidden.
		if (radio.progressIndicator != null &&
				radio.timeCurrentView != null) {
			radio.progressIndicator.stopBlinking();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	static void startProgressIndicator(Radio68227 radio) {
		if (radio.progressIndicator != null) {
			radio.progressIndicator.startBlinking();
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	static void applyCurrentTime(Radio68227 radio, String timeText) {
		radio.setCurrentTime(timeText);
	}

	static String formatTime(int timeInMilliseconds) {
		return TimeFormatter.format(timeInMilliseconds);
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	static void resetSeekBar(Radio68227 radio) {
		// The seek bar is looked up again if onStop cleared it; then its progress and the time
		// text go back to zero.
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setCurrentTime("0:00");
	}
	
	private String getSoundTypeName(
			int type) {
		String typeName;
		
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException,
		// so setAsSound must only be given those.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		}

		return typeName;
	}
	
	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so the saved state and the
		// Stopped check still see the latest title.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	static void applyTrackTitle(Radio68227 radio, String title) {
		radio.setTrackTitle(title);
	}
	
	final void expandPlaylist() {
		Intent i;

		i = new Intent("com.galvobex.mderadio.Radio68227.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio68227_PlaylistManager.class);

		Playlist newPlaylist;
		// Builds a playlist shell with the fixed id and the current playlist mode but no tracks,
		// and hands it to the manager through its static slot. The EXPAND action then carries the
		// four track resource arrays and asks for a save after expanding. The spinner shown here
		// is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING handler.
		newPlaylist = new PlaylistBuilder(this)
				.setId("Radio68227/radio_playlist_357615_10265_68227")
				.setExpansionMode(ExpansionMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(getClass().getName())
				.build();
		
		// If the builder returns null, a toast is shown and the list is refreshed with whatever
		// playlist is already present.
		if (newPlaylist != null) {
			Radio68227_PlaylistManager.setCurrentPlaylist(newPlaylist);
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68227_track_files);
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68227_track_titles);
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68227_track_descriptions);
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68227_track_types);
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
			i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			
			showRefreshProgress();
		} else {
			// Can't expand and play.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListView(getListView());
		}
	}
	
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode;
		
		playlistMode = null;
		// The mode comes from the local playlist, then from the service, and is SEQUENTIAL when
		// neither exists, so a fresh activity with no service starts sequential.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}

	static RepeatMode defaultRepeatMode() {
		// Loaded and expanded playlists are always given OFF here, so a repeat mode is not carried
		// over from the previous playlist object.
		return RepeatMode.OFF;
	}
	
	/**
	 * Saves the current list position in preferences.
	 */
	private void saveListPosition() {
    	int savePosition;
    	int top;
    	
		// Stores the first visible row and its pixel offset. For example, row 5 scrolled 12 pixels
		// up gives listIndex 5 and listTop -12, which updateListView restores with
		// setSelectionFromTop. The player state and current track are stored only when a playlist
		// exists.
		savePosition = getListView().getFirstVisiblePosition();
		if (getListView().getChildAt(0) == null) {
			top = 0;
		} else {
			// Active position.
			top = getListView().getChildAt(0).getTop();
		}

		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", savePosition);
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
	 * True only when the service is bound and holds this activity's playlist (isSamePlaylist). The
	 * next/prev and pause/stop handlers depend on this check.
	 */
	final boolean isPlaylistActive() {
		boolean active;
		
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			active = true;
		} else {
			active = false;
		}
		
		return active;
	}

	private Intent buildShareIntent() {
		Intent shareIntent;
		String subject;
		String track;
		
		// Uses the service's now-playing text unless it is empty or the no-track placeholder, and
		// adds a shoutcast URI when the item asks for one. Without a service track, it describes
		// the playlist's current item, and as a last resort it uses the station name. Only
		// EXTRA_TEXT is set.
		track = "";
		if (audioService != null &&
				audioService.hasCurrentTrack()) {
			// Service playing.
			String currTitle;
			
			// Description.
			currTitle = audioService.getNowPlayingText();
			if (currTitle != null && currTitle.length() > 0) {
				if (!currTitle.equals(getString(R.string.no_track))) {
					// We have a title. That means we have a currently playing track.
					track = getString(R.string.listening_to,
							currTitle);
				}
			}
			
			// Add shoutcast info if present.
			AudioItem item;
			
			item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShowUri()) {
					// Got shoutcast metadata.
					if (track.length() > 0) {
						track = track + " ";
					}
					
					track = track + item.getUri();
				}
			}
		} else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
			// No service. Try looking in the playlist.
			track = describeItem(playlist.getCurrentItem());
		}

		if (track.length() == 0) {
			// No track title. Use the default title instead.
			track = getString(R.string.listening_to,
					MenuHelper.getStationName(this, actionBarColor));
		}
		
		subject = track;
		
		// Create an intent to share our playback state.
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				subject);
		
		return shareIntent;
	}
	
	/**
	 * True only for an activity created without saved state. updateListView uses it to decide,
	 * once, whether to start playback automatically.
	 */
	boolean firstLoad;	

	static boolean clearFirstLoad(Radio68227 radio) {
		radio.firstLoad = false;
		return false;
	}

	private void showRefreshProgress() {
		// Show the refresh progress spinner.
		if (refreshMenuItem != null) {
			// The menu item must be available for us to show progress.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// The refresh menu item isn't available. Make
			// a note to start progress.
			progressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		// Clear the refresh progress spinner.
		// It's ok to call this even if refreshMenuItem is null.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Created while the activity is constructed, so posted error runnables run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	
	private ServiceConnection cacheConnection = new Radio68227CacheServiceConnection(this);
	
	final void updateNowPlaying() {
		// Does nothing unless the service holds this activity's playlist. A position of -1 shows
		// 0:00, and while the service plays, seekUpdater is scheduled one second later on the time
		// view. With no current track only the time is reset, but the buttons always follow
		// isPlaying.
		if (audioService != null && isPlaylistActive()) {
			int timeInMilliseconds;
			
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				timeInMilliseconds = audioService.getCurrentPosition();
				if (timeInMilliseconds != -1) {
					setCurrentTime(TimeFormatter.format(timeInMilliseconds));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() &&
						timeCurrentView != null) {
					timeCurrentView.postDelayed(seekUpdater, 1000);
				}
			} else {
				// Service is stopped.
				setCurrentTime("0:00");
			}
			
			// Hide play button if we are playing and it is ours, otherwise,
			// show it.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves the current playlist.
	 */
	final void savePlaylist() {
    	Intent i;
	
		// Save the playlist in an intent service.
		i = new Intent("com.galvobex.mderadio.Radio68227.PlaylistManager.action.SAVE", null, Radio68227.this, Radio68227_PlaylistManager.class);
		i.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
		// The playlist travels through the manager's static slot rather than the intent, and it is
		// placed there before startService is called.
		Radio68227_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track and playback state of the service's playlist.
	 */
	static void syncServicePlaylist(Radio68227 radio, Playlist newPlaylist) {
		if (radio.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist;
			
			// Without a service playlist, the new playlist is simply installed. Otherwise the next
			// checks decide whether it takes over the service's position and state.
			oldPlaylist = radio.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isLoggingEnabled();
				// An identical playlist keeps its own index and only takes the service's state.
				// The receivers assign radio.playlist to the new playlist before calling, so this
				// compares against the new one.
				if (!oldPlaylist.isIdentical(radio.playlist)) {
					// A service holding some other playlist is left alone: returning here skips
					// setPlaylist and syncState.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldTrack;
					
					oldTrack = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still names the item the service is
					// playing. Otherwise the playing item is searched for in the new playlist,
					// first as an item and then by URI alone, giving -1 when it is absent or
					// nothing is playing.
					if (oldTrack == -1 ||
							!AudioItem.isSameItem(oldPlaylist.getItem(oldTrack), radio.audioService.getCurrentItem())) {
						// Look up the track that is actually playing in the new playlist.
						AudioItem audioItem;
						
						audioItem = radio.audioService.getCurrentItem();
						if (audioItem != null) {
							oldTrack = newPlaylist.indexOf(audioItem);
							if (oldTrack == -1) {
								// Search again by file name only.
								oldTrack = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							oldTrack = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(oldTrack)) {
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// The new playlist inherits the service's playback state before the service
				// receives it.
				newPlaylist.setPlaybackState(radio.audioService.getPlaybackState());
			}
			radio.audioService.setPlaylist(newPlaylist);
			radio.audioService.syncState();
		}
	}
	
    /**
     * The running metadata lookup. onDestroy cancels it, and a static helper below can clear it
     * from outside this class.
     */
    LoadTask currentLookupTask;

	/**
	 * Each of these static helpers clears one field and returns the value it stored, null or 0,
	 * for callers outside this class.
	 */
	static LoadTask clearCurrentLookupTask(Radio68227 radio) {
		radio.currentLookupTask = null;
		return null;
	}

	/**
	 * The item whose metadata is being looked up. It is saved across recreation as
	 * GettingTrackInfo, and a restored value skips the playlist age limit.
	 */
	AudioItem pendingTrackInfoItem;

	static AudioItem clearPendingTrackInfoItem(Radio68227 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Radio68227 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioCache clearPendingLookup(Radio68227 radio) {
		radio.pendingLookup = null;
		return null;
	}
	
    /**
     * List view state saved in onSaveInstanceState and applied once in onResume. It is then
     * dropped, so a later resume does not jump back to it.
     */
    private Parcelable listState;
	
	@Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
		super.onActivityResult(requestCode,
				resultCode,
				data);
    }

	@Override
	public void onBackPressed() {
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}
    
    @Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				// Play sends the playlist to the service again and starts the play action at the
				// playlist's current index, or at 0 without a playlist, always asking for the
				// STREAM player type.
				if (audioService != null) {
					// Send the playlist to the service.			
					audioService.setPlaylist(playlist);
					audioService.syncState();
						
					// Start the player service, which will start the player.
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, Radio68227.this, audioService.getClass());
					intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent;
					
					// Start the player service, which will pause the player.
					pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent;
					
					// Start the player service, which will stop the player.
					stopIntent = new Intent(audioService.getStopAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist.
				// Otherwise they just move the local cursor and redraw the list, without any
				// playback.
				if (isPlaylistActive()) {
					// Start the player service, which will go to the previous track.
					Intent prevIntent;
					prevIntent = new Intent(audioService.getPreviousAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					
					// Tell the audio list adapter to update.
					BaseAdapter adapter;
					
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				} // end else no playlist
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					// Start the player service, which will go to the next track.
					Intent nextIntent;
					nextIntent = new Intent(audioService.getNextAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					
					// Tell the audio list adapter to update.
					BaseAdapter adapter;
					
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle shuffle mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					// Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to
					// SEQUENTIAL.
					applyShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					applyShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycle repeat modes.
				switch ((playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
				// playlist the cycle starts from OFF, so the first tap picks ONE_TRACK.
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}
    
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		boolean handled;
		int index;
		
		// Each menu item carries the list position as its item id and the action as its group id,
		// as added in onCreateContextMenu. Adding listOffset turns the position into a playlist
		// index.
		index = item.getItemId();
		if (index != ListView.INVALID_POSITION) {
			// Valid position.
			index = listOffset + index;
			switch (item.getGroupId()) {
			case RINGTONE_ITEM_GROUP:
				// The allowed flags are checked again here, not only when the menu is built.
				if (ringtoneAllowed) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case NOTIFICATION_ITEM_GROUP:
				if (notificationAllowed) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case ALARM_ITEM_GROUP:
				if (alarmAllowed) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case SHARE_ITEM_GROUP:
				if (shareAllowed) {
					Intent shareIntent;
					
					shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem;
						
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String subject;
							String track;
							
							track = describeItem(audioItem);
							if (track.length() == 0) {
								// No track title. Use the default title instead.
								track = getString(R.string.listening_to,
										MenuHelper.getStationName(this, actionBarColor));
							}
							
							subject = track;
							
							// Create an intent to share our playback state.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									subject);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case TRACK_INFO_ITEM_GROUP:
				if (playlist != null) {
					AudioItem audioItem;
					
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						
						// The chosen item is stored in pendingTrackInfoItem, and onPrepareDialog
						// for the lookup dialog reads it and starts the background lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_LOOKING_UP_ARTIST);
					}
				}
				break;
				
			case PIN_ITEM_GROUP:
				if (playlist != null) {
					AudioItem audioItem;
					
					audioItem = playlist.getItem(index);
					// Pin and download accept only downloadable, non-live items. They differ in
					// the last download flag and in the fallback intent's AUTOPLAY extra, which is
					// true for pin.
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.getTrackType().isLiveStream()) {
						// This is a pinnable Internet track.
						if (cacheService != null) {
							// Cache service is available.
							// Use it to pin a track.
							cacheService.download(audioItem.getUri(), false, true);
						} else {
							// Cache service is not available.
							// Use an intent service to pin the track.
							Intent cacheIntent;
							
							cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			case DOWNLOAD_ITEM_GROUP:
				if (playlist != null) {
					AudioItem audioItem;
					
					audioItem = playlist.getItem(index);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.getTrackType().isLiveStream()) {
						// This is a downloadable Internet track.
						if (cacheService != null) {
							// Cache service is available.
							// Use it to download the track.
							cacheService.download(audioItem.getUri(), false, false);
						} else {
							// Cache service is not available.
							// Use an intent service to download the track.
							Intent cacheIntent;
							
							cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			case UNPIN_ITEM_GROUP:
				if (playlist != null &&
						cacheService != null) {
					AudioItem audioItem;
					
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
				
			case PLAY_ITEM_GROUP:
				// Both play groups send the same index to playTrack.
				playTrack(index);
				break;
				
			case PLAY_NOW_ITEM_GROUP:
				playTrack(index);
				break;
				
			case PAUSE_ITEM_GROUP:
				// Pause and stop act only on the current track of the playlist the service holds;
				// any other row is ignored.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.syncState();
					audioService.setResumeEnabled(false);
					
					Intent pauseIntent;
					
					pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case STOP_ITEM_GROUP:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.syncState();
					audioService.setResumeEnabled(false);
					
					Intent stopIntent;
					
					stopIntent = new Intent(audioService.getStopAction(),
							null,
							Radio68227.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case CLEAR_ITEM_GROUP:
				if (audioService != null &&
						playlist != null) {
					boolean updated;
					
					// Clearing resets the service position only for the active current track. The
					// cached progress for the item's URI is set to 0 whenever a cache service
					// exists, and the list redraws only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						// This is the current track of the active playlist.
						audioService.syncState();
						audioService.setResumeEnabled(false);
						audioService.resetPosition();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						
						updated = true;
					} else {
						updated = false;
					}
					
					if (updated) {
						// Tell the audio list adapter to update.
						BaseAdapter audioListAdapter;
						
						audioListAdapter = (BaseAdapter) getListAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case DELETE_FROM_CACHE_ITEM_GROUP:
				if (playlist != null) {
					AudioItem audioItem;
					
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							// Cache service is available.
							// Delete the track from the cache.
							cacheService.deleteCache(audioItem.getUri());
						} else {
							// Cache service is not available.
							// Delete the track from the cache.
							Intent cacheIntent;
							
							cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
				
			default:
				// Unknown groups go to the superclass and return its result directly, skipping
				// handled = true.
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		} else {
			// Invalid position.
			handled = super.onContextItemSelected(item);
		}
		
		return(handled);
	}

	/**
	 * Group ids that select the action in onContextItemSelected; the item id carries the list
	 * position.
	 */
	private static final int RINGTONE_ITEM_GROUP = 1;
	private static final int NOTIFICATION_ITEM_GROUP = 2;
	private static final int ALARM_ITEM_GROUP = 3;
	private static final int SHARE_ITEM_GROUP = 4;
	private static final int TRACK_INFO_ITEM_GROUP = 6;
	private static final int PIN_ITEM_GROUP = 11;
	private static final int DOWNLOAD_ITEM_GROUP = 12;
	private static final int UNPIN_ITEM_GROUP = 13;
	private static final int PLAY_ITEM_GROUP = 14;
	private static final int PLAY_NOW_ITEM_GROUP = 15;
	private static final int PAUSE_ITEM_GROUP = 16;
	private static final int STOP_ITEM_GROUP = 17;
	private static final int CLEAR_ITEM_GROUP = 18;
	private static final int DELETE_FROM_CACHE_ITEM_GROUP = 19;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries, both when the context
	 * menu is built and when a choice is handled. shareAvailable instead decides whether the
	 * options menu keeps its share action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAvailable = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
        setContentView(R.layout.audio_list);

        // Set up the radio controls.
        ViewStub controlsStub;
        
        controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	View inflated;
        	
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            inflated = controlsStub.inflate();
            // If inflation yields nothing, the stub is hidden. Otherwise the title color is set,
            // and a parse failure keeps the layout's own color.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
            	// Set the now playing text color.
            	TextView nowPlayingText;
            	
            	nowPlayingText = (TextView) inflated.findViewById(R.id.track_title);
            	if (nowPlayingText != null) {
	        		try {
						nowPlayingText.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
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
        
        // Set the activity title and color.
        if (actionBarColor == -1) {
        	// actionBarColor starts at -1, so the color is read once per instance.
        	actionBarColor = MenuHelper.getActionBarColor(this);
        }
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
	        MenuHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
        	MenuHelper.setActionBarColor(actionBar, actionBarColor);
        }
        
        // Set up our list.
        registerForContextMenu(getListView());

		View frostBar;
		
		frostBar = findViewById(R.id.background_frosting);
		if (frostBar != null) {
			frostBar.setBackgroundColor(0x7F333333);
		}
		
        // Set up the track info dialog.
        boolean pendingInfo;
        
        pendingInfo = false;
        // Restores the dialog, title and refresh values written by onSaveInstanceState. A saved
        // lookup item sets pendingInfo, which makes a load below use an age limit of 0.
        if (savedInstanceState != null) {
        	// Restore track info dialog.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null) {
            	pendingInfo = true;
        	}
        	
        	// Restore track info dialog field values.
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	// Restore track info scroll position.
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	// Restore title.
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		// setTrackTitle stores statusText again and shows the title before any broadcast
	    		// arrives.
	    		setTrackTitle(statusText);
	    	}
	    	
	    	// Refresh progress.
	    	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	
	    	// Refresh items.
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	
	    	// Playlist state.
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Determine if we are creating the activity from scratch.
		firstLoad = savedInstanceState == null;

		 // Check for an existing playlist.
        if (Radio68227_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The playlist is currently being loaded.
        	// Wait for it to be done.
        	if (savedInstanceState == null) {
				// Library is not known to be expandable yet.
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio68227_track_types, R.array.Radio68227_track_files);
	        	// While the manager is still busy, the expandable check runs only on a fresh
	        	// create, because a recreated activity already restored it from the bundle.
	        	needRefreshAction = playlistExpandable;
        	}
        	
        	if (Radio68227_PlaylistManager.isExpanding(this)) {
        		// Show refresh progress.
        		showRefreshProgress();
        	}
        } else {
    		// Check whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68227_track_types, R.array.Radio68227_track_files);
			// An expandable playlist is loaded asynchronously, leaving playlist null until the
			// receiver sets it. Otherwise the playlist is built at once from the resource arrays
			// and shown.
			if (playlistExpandable) {
				needRefreshAction = true;
				
		        // Load the playlist.
				long ifOlderThanMillisecs;
				
				// The limit is either 0 or 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
				if (showingTrackInfo || pendingInfo) {
					// Track info was showing during orientation change.
					// Always use local files.
					ifOlderThanMillisecs = 0;
				} else {
					// Only use local files if they are less than a day old.
					ifOlderThanMillisecs = 1000 * 60 * 60 * 24;
				}
				
				loadPlaylist(ifOlderThanMillisecs);
			} else {
				// There is no expandable playlist.
				// Build the playlist from the track resources.
				playlist = new PlaylistBuilder(this)
						.setId("Radio68227/radio_playlist_357615_10265_68227")
						.setTracks(this, R.array.Radio68227_track_files, R.array.Radio68227_track_titles, R.array.Radio68227_track_descriptions, R.array.Radio68227_track_types)
						.setExpansionMode(ExpansionMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName(getClass().getName())
						.build();

				// Update the list view with the playlist data.
				updateListView(getListView());
			}
        }
        
		// Make the volume buttons change music volume instead of ringtone volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Indicate to ActivityTracker that this activity has been created.
		ActivityTracker.onActivityCreated(this);
        
        ActivityHelper.setup(this);
    }
	
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AudioItem audioItem;
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The cast assumes the menu comes from an adapter view, which
		// registerForContextMenu(getListView()) sets up.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
		audioItem = null;
	    if (playlist != null &&
	    		playlist.isValidIndex(info.position + listOffset)) {
			audioItem = playlist.getItem(info.position + listOffset);
	    	if (audioItem != null) {
	    		menu.setHeaderTitle(audioItem.getTitle());
	    		
    			// Item ids hold the raw list position, not the playlist index;
    			// onContextItemSelected adds listOffset back.
    			menu.add(TRACK_INFO_ITEM_GROUP,
    					info.position,
    					0,
    					R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			
			if (ringtoneAllowed) {
				menu.add(RINGTONE_ITEM_GROUP,
						info.position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_ITEM_GROUP,
						info.position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_ITEM_GROUP,
						info.position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_ITEM_GROUP,
						info.position,
						0,
						R.string.audio_context_menu_share);
			}
    	}
	}
	
	/**
	 * Creates a dialog.
	 * @param id the ID of the dialog.
	 * @return the new dialog.
	 */
	@Override
	protected Dialog onCreateDialog(
			int id) {
		Dialog dialog;
		DialogInterface.OnCancelListener cancelListener;
		DialogInterface.OnClickListener okClickListener;

		switch (id) {
		case DIALOG_OPENING:
			dialog = DialogFactory.create(this);
			break;
			
		case DIALOG_STREAM_INFO:
			LayoutInflater inflater;
			
			inflater = LayoutInflater.from(this);
			// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach this
			// dialog's fields and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			cancelListener = new InfoCancelListener(this);
			okClickListener = new OkClickListener(this);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setOnCancelListener(cancelListener)
			.create();
			break;
			
		case DIALOG_LOOKING_UP_ARTIST:
			ProgressDialog progressDialog;
			
			// Only a cancel listener is attached here; the lookup itself starts in
			// onPrepareDialog, each time the dialog is shown.
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			cancelListener = new LookupCancelListener(this);
			
			progressDialog.setOnCancelListener(cancelListener);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		
		return(dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		
	    inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareAvailable) {
			// Share button is supported.
			MenuItem mi;
			
			mi = menu.findItem(R.id.share);
			if (mi != null) {
				ShareActionProvider actionProvider;
				
				actionProvider = (ShareActionProvider) mi.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			// Remove the share button from the menu.
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Show or hide options.
		if (needRefreshAction) {
			// Show the refresh action.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// Show refresh progress if appropriate.
			if (progressPending) {
				// A spinner requested before the menu existed is shown now that refreshMenuItem is
				// known.
				showRefreshProgress();
			}
		} else {
			// With a null reference, later spinner requests fall back to the pending flag.
			refreshMenuItem = null;
			
			// Remove the refresh action.
			menu.removeItem(R.id.refresh);
		}
		
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		AudioService currAudioService;
		
		currAudioService = audioService;
		
		// Cancels any metadata lookup and drops the references to the service and to the
		// background view and its drawables.
		if (currentLookupTask != null) {
			currentLookupTask.cancel(true);
			currentLookupTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	private ImageView backgroundView;
	
	@Override
	protected void onListItemClick(
			ListView l,
			View v,
			int position,
			long id) {
		int index;
		
		// Negative indexes are skipped. With listOffset at 0 every position is non-negative, so a
		// tap plays that row.
		index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stopIntent;
				
				// Start the player service, which will stop the player.
				stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
			
		case R.id.refresh:
			handled = true;
			// The scroll position is saved first, so updateListView can restore it after the
			// expansion replaces the list.
			saveListPosition();
			expandPlaylist();
			break;
			
		case R.id.share:
			handled = true;
			// Create an intent to share what we are listening to.
			Intent shareIntent;
			
			shareIntent = buildShareIntent();
			startActivity(shareIntent);
			break;
			
		case R.id.shuffle_mode_on:
			// Shuffle items leave handled false, so the item is still offered to MenuHelper and
			// the superclass.
			applyShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Repeat items count as handled only when a playlist exists.
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService currAudioService;
				
				currAudioService = audioService;
			}
			// Shows the no-current-track toast in every case and reports the item as handled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			break;
		}
		
		// MenuHelper and then the superclass see the item only when no case above handled it.
		return(handled ||
				MenuHelper.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item));
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.pauseTracking();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		
		// Save position in list view.
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_STREAM_INFO) {
			// Fill in the track info fields.
			if (showingTrackInfo &&
					trackInfoView != null) {
				TextView titleText;
				
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
		    	
		    	View artistDivider;
		    	View artistLine;
		    	
				artistDivider = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
		    	} else {
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
		    	}
				
		    	View albumDivider;
		    	View albumLine;
		    	
				albumDivider = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
		    	} else {
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

		    	View yearDivider;
		    	View yearLine;
		    	
				yearDivider = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
		    	} else {
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

		    	View shoutcastDivider;
		    	View shoutcastLine;
		    	
				shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
		    	} else {
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

		    	View descriptionDivider;
		    	View descriptionLine;
		    	
				descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView;
						
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that it runs after the current layout pass instead of
							// immediately.
							scrollView.post(new Radio68227ScrollRunnable(this, scrollView));
						}
					}
		    	} else {
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOOKING_UP_ARTIST) {
			AudioItem item;

			item = pendingTrackInfoItem;
			if (item != null) {
				// Go get the track metadata.
				if (item.getTrackType().isLiveStream()) {
					Radio68227MetadataCallback callback;
					StreamInfoTask streamTask;
					
					// Live stream. Get the shoutcast metadata in a background task.
					pendingTrackInfoItem = item;
					callback = new Radio68227MetadataCallback(this,
							item);
					streamTask = new StreamInfoTask(callback);
					currentLookupTask = streamTask;
					streamTask.execute(item.getUri());
				} else {
					Radio68227PlaylistInfoCallback infoCallback;
					
					pendingTrackInfoItem = item;
					infoCallback = new Radio68227PlaylistInfoCallback(this,
							item);
					
					if (item.isAsset()) {
						AssetInfoTask assetTask;
						
						// Asset track. Get the metadata from the asset file.
						assetTask = new AssetInfoTask(infoCallback);
						currentLookupTask = assetTask;
						try {
							String folderName;
							String fileName;
							String filePath;
							
							fileName = item.getUri();
							folderName = (playlist != null) ? playlist.getFolder() : null;
							// The asset path is folder/file, or the bare file name when the folder
							// is null or empty. For example, folder tracks and file a.mp3 give
							// tracks/a.mp3.
							if (folderName == null || "".equals(folderName)) {
								filePath = fileName;
							} else {
								filePath = folderName + "/" + fileName;
							}
							
							assetTask.execute(getAssets().openFd(filePath));
						} catch (IOException ex) {
							// Couldn't get info out of asset.
							ex.printStackTrace();
							// On failure the lookup state is cleared, and the error is posted to
							// the main handler rather than shown inline.
							currentLookupTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ItemErrorPoster(this, item));
							}
						}
					} else {
						FileLoadTask fileTask;
						
						// Get the metadata in a background task.
						fileTask = new FileLoadTask(infoCallback);
						currentLookupTask = fileTask;
						fileTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an ErrorPoster is queued
				// instead.
				if (mainHandler != null) {
					mainHandler.post(new ErrorPoster(this));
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

		// Check if the playlist should be refreshed.
		if (playlistExpandable) {
			// Only expandable playlists are rechecked. An EXPANDED status forces a new expansion,
			// SAVED reloads with the one-day limit, and any other status does nothing.
			ActivityTracker.restartTracking();
			PlaylistStatus playlistStatus;
			playlistStatus = Radio68227_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Force expansion.
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Pull in any updated playlist.
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where the list view applies it.
		listState = savedInstanceState.getParcelable("listState");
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
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	
		// Remember state of playlist list view.
		listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
		
		// Remember track info dialog if showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// If the track info dialog is currently showing,
		// remember the current scroll position for that dialog.
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView;
			
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is stored only while the dialog shows; otherwise no value is saved,
				// and onCreate reads the default 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Remember track info dialog field values.
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	// Remember refresh progress.
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	
    	// Remember refresh item.
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	
    	// Remember playlist information.
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Remember title.
    	outState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);
		
		MenuHelper.refreshActionBar(getSupportActionBar(), actionBarColor);
		
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent only when neither bound nor binding, since playTrack may
		// already have started a bind with the play intent.
		if (!serviceBound &&
				!bindInProgress) {
				bindInProgress = true;
				Intent intent;
				
				intent = new Intent("com.galvobex.mderadio.audio.action.START", null, Radio68227.this, AudioService.class);
				intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receive broadcast intents that are of interest.
		if (audioReceiver == null) {
			IntentFilter filter;
			
			// Each receiver is registered only if it is not registered yet, and onStop unregisters
			// it and sets it to null, which keeps registration paired with the started state.
			filter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galvobex.mderadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new Radio68227$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver,
						filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			
			filter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Radio68227$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter;
			
			filter = new IntentFilter("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galvobex.mderadio.Radio68227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Radio68227$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver,
						filter);
			}
		}
		
		// Refreshes the title, time and buttons right away instead of waiting for a broadcast. It
		// does nothing until the service is present and holds this playlist.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist if it may have changed.
		if (playlistExpandable &&
				!Radio68227_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}
		
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		
		// Unbinds even when only a bind is in progress, and clears both flags so the next onStart
		// binds again.
		if (serviceBound || bindInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindInProgress = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again on the next use, and the spinner is
		// hidden with its pending flag cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		ActivityTracker.stopTracking();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService currAudioService;
		
		currAudioService = audioService;
	}

	/**
	 * Each receiver field is non-null exactly while it is registered, between onStart and onStop.
	 */
	private Radio68227$AudioServiceReceiver audioReceiver;

	private Radio68227$SetRingtoneReceiver ringtoneReceiver;
	
	private Radio68227$PlaylistManagerReceiver playlistReceiver;
	
}
