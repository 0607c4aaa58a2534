/*
 * Screen of a radio app that lists a playlist's tracks with play, pause and stop controls and
 * drives the audio, cache, playlist-manager and ringtone services through intents and direct
 * calls. In onStart it binds to the audio service and registers three receivers that push service
 * state back into this activity's fields and views; onStop saves an expandable playlist, unbinds,
 * unregisters them and drops the cached title and seek views. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the playlist manager, which
 * hands it back through its static current playlist and a broadcast. The fields playlist,
 * audioService and cacheService are shared with the receivers and helpers, and most actions check
 * them for null first. Playlist and repeat modes go to both the local and the service playlist and
 * are kept in shared preferences.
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

public class Radio68226 extends SherlockListActivity
	implements View.OnClickListener
{
	// **********************************************************************************************
	// Fields
	// **********************************************************************************************

	static boolean enableLogging = true;
	/**
	 * Shared by all instances; supplies the action bar title in onCreate.
	 */
	private static ActionBarHelper sActionBarHelper = new ActionBarHelper();

	/**
	 * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
	 * clears it, so each start registers it once.
	 */
	private Radio68226$PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Content of the track info dialog, inflated when dialog 2 is created and filled by
	 * populateTrackInfo; its scroll offset is read in onSaveInstanceState.
	 */
	private View trackInfoView;

	// Properties for track metadata dialog
	int trackInfoScrollY;
	/**
	 * Metadata shown in the track info dialog; each value is saved and restored with the instance
	 * state, and a null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; the context menu sets it before showing dialog 3, and it
	 * is saved as a parcelable so a recreated activity can fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, cancelled with interruption in onDestroy.
	 */
	LoadTask trackInfoTask;

	/**
	 * True when the playlist comes from the playlist manager instead of being built directly; it
	 * decides whether onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; updateListAdapter uses it once to decide on
	 * autoplay and then clears it.
	 */
	boolean firstLoad;
	private boolean configRetained;
	/**
	 * List scroll state taken from the restored bundle, applied once in onResume and then cleared.
	 */
	private Parcelable savedListState;
	/**
	 * Refresh action item, null until the options menu is built or when no refresh action is
	 * needed; its action view holds the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track info dialog is up; saved and restored so the dialog's contents and scroll
	 * offset come back.
	 */
	boolean showingTrackInfo;
	/**
	 * Offset added to adapter positions to turn them into playlist indexes, both when menus are
	 * built and when items are chosen.
	 */
	private int headerCount;

	/**
	 * The playlist on screen; replaced by the playlist manager receiver and handed to the audio
	 * service before playback starts.
	 */
	Playlist playlist;
	BackgroundTask backgroundTask;

	/**
	 * Looked up lazily by resetProgress and nulled in onStop, so each reader checks it for null.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by showTimeCurrent; the progress runnable is posted on it.
	 */
	TextView timeCurrentView;
	/**
	 * Looked up lazily by setTrackTitle and nulled in onStop and playTrack; updateNowPlaying sets
	 * the title from the service only while it is null.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle; the receivers compare it with the no-track string, and it
	 * is saved with the instance state.
	 */
	String statusText;
	/**
	 * Audio service instance, cleared in onDestroy; callers test it for null before use.
	 */
	AudioService audioService;
	private Radio68226$AudioServiceReceiver audioServiceReceiver;
	boolean cacheBound;
	/**
	 * Cache service; while it is null, download and delete requests are sent as intents to
	 * AudioCacheService instead of direct calls.
	 */
	AudioCacheService cacheService;
	private Radio68226$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means not yet read; onCreate fills it from MenuHelper, and it sets the action bar color
	 * and picks the station name for share text.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showStatus, which only changes its text and shows it again.
	 */
	private Toast statusToast = null;
	/**
	 * serviceBound and bindingRequested together keep onStart from binding twice; onStop unbinds
	 * when either is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindingRequested = false;

	/**
	 * Decide which context menu entries are added and whether a chosen one acts; only sharing
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread, so what onPrepareDialog posts here runs there
	 * after the current callback.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new Radio68226ServiceConnection(this);

	private ServiceConnection cacheConnection = new Radio68226CacheServiceConnection(this);

	/**
	 * Makes the time label blink while paused, toggling visibility on this activity through a
	 * VisibilityToggler.
	 */
	ProgressController progressTimer = new ProgressController(new VisibilityToggler(this));
	/**
	 * Posted on the time view one second after updateNowPlaying sees the service playing.
	 */
	Runnable progressRunnable = new ProgressUpdater(this);

	// **********************************************************************************************
	// Accessors used by the receivers and helper classes
	// **********************************************************************************************

	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	static void refreshList(Radio68226 radio, ListView listView) {
		radio.updateListAdapter(listView);
	}

	static boolean isCached(Radio68226 radio, String uri) {
		// True only with a cache service, a non-empty uri and an existing file at the cache path
		// for that uri.
		return radio.cacheService != null && uri != null && uri.length() > 0
				&& new File(radio.cacheService.getFilePath(uri)).exists();
	}

	static void showPlaying(Radio68226 radio, boolean isPlaying) {
		radio.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * These clear helpers each store null, zero or false and return the same value.
	 */
	static AudioItem clearPendingTrackInfoItem(Radio68226 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Radio68226 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static LoadTask clearTrackInfoTask(Radio68226 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	static void showTrackTitle(Radio68226 radio, String text) {
		radio.setTrackTitle(text);
	}

	static void showTime(Radio68226 radio, String text) {
		radio.showTimeCurrent(text);
	}

	static void stopBlinking(Radio68226 radio) {
		// Does nothing until the time view has been looked up; after stopping the blink it forces
		// the label visible.
		if (radio.progressTimer != null && radio.timeCurrentView != null) {
			radio.progressTimer.stopBlinking();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	static void resetProgress(Radio68226 radio) {
		// Looks up the seek bar again if onStop or a fresh start left it null, then zeroes it and
		// the time label.
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.showTimeCurrent("0:00");
	}

	/**
	 * The paused state starts the controller on the time view; stopBlinking stops it again.
	 */
	static void startBlinking(Radio68226 radio) {
		if (radio.progressTimer != null) {
			radio.progressTimer.startBlinking();
		}
	}

	static void playFirstTrack(Radio68226 radio) {
		radio.playTrack(0);
	}

	static boolean clearFirstLoad(Radio68226 radio) {
		radio.firstLoad = false;
		return false;
	}

	static BackgroundTask clearBackgroundTask(Radio68226 radio) {
		radio.backgroundTask = null;
		return null;
	}

	// **********************************************************************************************
	// Overridden methods
	// **********************************************************************************************

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				
				// The service gets this screen's playlist and syncs before the play intent, so
				// TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(this.playlist);
				audioService.syncState();

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the play intent asks for index 0.
				int trackIndex = 0;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				}
				intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
				startService(intent);
			}
		} else if (id == R.id.pause) {
			
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			
			boolean isPlaying = false;
			if (audioService != null) {
				isPlaying = isPlayingThisPlaylist();
			}
			// While the service plays this playlist, the service moves the track; otherwise only
			// the local playlist's index moves and the list redraws.
			if (isPlaying) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.galvobex.mderadio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			
			boolean isPlaying = false;
			if (audioService != null) {
				isPlaying = isPlayingThisPlaylist();
			}
			if (isPlaying) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.moveToNext(AdvanceMode.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.galvobex.mderadio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			
			// Any mode other than SEQUENTIAL counts as shuffle on, so a tap then switches to
			// SEQUENTIAL.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
			// from OFF, so the first tap picks ONE_TRACK.
			RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		
		// The item id holds the adapter position the entry was added with; id -1 goes to the
		// superclass.
		int position = item.getItemId();
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}
		// Adds the same offset used when the menu was built, e.g. adapter position 3 with a
		// headerCount of 1 gives playlist index 4.
		position += this.headerCount;

		// Group ids name the action: 1 to 3 ringtone, notification and alarm, 4 share, 6 track
		// info, 11 and 12 download with and without autoplay, 13 cancel a download, 14 and 15
		// play, 16 pause, 17 stop, 18 reset progress, 19 delete the cached file.
		switch (item.getGroupId()) {
			case 1:
				// The allowed flags are checked again here as well as when the menu is built.
				if (this.ringtoneAllowed == true) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (this.notificationSoundAllowed == true) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (this.alarmSoundAllowed == true) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: {

				if (this.shareAllowed == false) {
					break;
				}
				
				Intent intent = null;

				if (playlist != null) {
				    AudioItem audioItem = playlist.getItem(position);
				    if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, MenuHelper.getStationName(this, themeId));
						}
					    
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				    } else {
						Toast.makeText(this, com.galvobex.mderadio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    }
				} else {
					Toast.makeText(this, com.galvobex.mderadio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			case 6:
				if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
						// fetch for pendingTrackInfoItem.
						showDialog(3);
				    }
				}
				break;
			case 11:
				if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    // Only downloadable items that are not live streams are fetched; with the
				    // cache service present the call is direct, otherwise a DOWNLOAD intent starts
				    // the service.
				    if (audioItem != null && audioItem.isDownloadable() && audioItem.getTrackType().isLiveStream() == false) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.getUri(), false, true);
						} else {
		    				Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    				cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
		    				cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", true);
		    				startService(cacheIntent);
						}
				    }
				}
				break;
			case 12:
				if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null && audioItem.isDownloadable() && audioItem.getTrackType().isLiveStream() == false) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.getUri(), false, false);
						} else {
		    				Intent cacheIntent = new Intent("com.galvobex.mderadio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    				cacheIntent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
		    				cacheIntent.putExtra("com.galvobex.mderadio.extra.AUTOPLAY", false);
		    				startService(cacheIntent);
						}
				    }
				}
				break;
			case 13:
				if (this.playlist != null) {
					if (this.cacheService != null) {
					    AudioItem audioItem = this.playlist.getItem(position);
					    if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.getUri());
					    }
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: {
				boolean isActiveTrack = false;
				if (this.audioService != null && this.playlist != null) {
					// Pause acts only when the service plays this playlist and the chosen row is
					// its current index; resume is disabled before the pause intent.
					isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isActiveTrack = isActiveTrack && playlist.isCurrentIndex(position);
					if (isActiveTrack) {
						this.audioService.syncState();
						this.audioService.setResumeEnabled(false);
						Intent startPlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startPlayingIntent);
					}
				}
				break;
			}
			case 17: {
				boolean isActiveTrack = false;
				if (this.audioService != null && this.playlist != null) {
					isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isActiveTrack = isActiveTrack && playlist.isCurrentIndex(position);
					if (isActiveTrack) {
						this.audioService.syncState();
						this.audioService.setResumeEnabled(false);
						Intent stopPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopPlayingIntent);
					}
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean updated = false;
					// For the active track the service's position is reset as well as the cached
					// progress; for any other row only the cached progress is zeroed, which needs
					// the cache service.
					boolean isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					isActiveTrack = isActiveTrack && playlist.isCurrentIndex(position);
					if (isActiveTrack) {
						this.audioService.syncState();
						this.audioService.setResumeEnabled(false);
						this.audioService.resetPosition();
						if (this.cacheService != null) {
						    this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
						}
						updated = true;
					} else if (this.cacheService != null) {
					    this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
					    updated = true;
					}
					
					if (updated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.galvobex.mderadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galvobex.mderadio.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
				    }
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.audio_list);

    	// NO_ID leaves the inflated controls root with its own id instead of the stub's.
    	ViewStub v = (ViewStub)findViewById(R.id.music_controls);
    	if (v != null) {

			v.setLayoutResource(R.layout.radio_controls);
        	v.setInflatedId(ViewStub.NO_ID);
        	View inflatedView = v.inflate();
        	if (inflatedView == null) {
        		v.setVisibility(View.GONE);
        	} else {

            	// Set the color of the track title text.
        		TextView titleView = (TextView)inflatedView.findViewById(R.id.track_title);
        		if (titleView != null) {
        			try {
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default color if the value can't be parsed.
					}
        		}
        	}
    	}
    	
    	// Each button is looked up only if not yet set, and clicks go to this activity's onClick.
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
    	
    	ActionBar bar = getSupportActionBar();
    	if (bar != null) {
			MenuHelper.setupActionBar(bar, false, sActionBarHelper.getTitle(this, "list"));
			MenuHelper.setActionBarColor(bar, themeId);
    	}
    	
    	ListView listView = getListView();
    	registerForContextMenu(listView);
    	
	    View frosting = findViewById(R.id.background_frosting);
	    if (frosting != null) {
	        // A dark grey with alpha 0x7F, about half transparent.
	        frosting.setBackgroundColor(0x7F333333);
	    }
    	
    	boolean restoringTrackInfo = false;
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		// Track info counts as being restored if a fetch was pending or the dialog was
    		// showing; this sets the playlist's allowed age below to zero.
    		restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
    		
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
       		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

       	// Autoplay in updateListAdapter is considered only on a fresh start, not after recreation.
       	firstLoad = savedInstanceState == null;
       	
    	// No new request is sent while the manager is busy; the playlist receiver installs the
    	// result when its broadcast arrives.
    	if (Radio68226_PlaylistManager.isLoadingOrExpanding(this)) {
    		// If the playlist is loading, wait for it to finish
    		if (savedInstanceState == null) {
    			// On a fresh start the refresh action and expandable flag are computed here; after
    			// recreation they come from the bundle.
    			needRefreshAction = Playlist.isExpandable(this,
    										   R.array.Radio68226_track_types,
    										   R.array.Radio68226_track_files);
    			this.playlistExpandable = needRefreshAction;
    		}
       		
    		if (Radio68226_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
    		}
    	} else {
       		
    		boolean canExpand = Playlist.isExpandable(this,
												R.array.Radio68226_track_types,
												R.array.Radio68226_track_files);
    		this.playlistExpandable = canExpand;
    		if (this.playlistExpandable) {
    			needRefreshAction = true;
    			
    			// Accept any saved playlist while track info is shown, otherwise only one up to a day old
    			long maxAge = 0;
    			if (showingTrackInfo || restoringTrackInfo) {
    				maxAge = 0;
    			} else {
    				maxAge = 24 * 60 * 60 * 1000;
    			}
    			// The manager answers with a loaded broadcast, or a not-loaded one that makes the
    			// receiver expand the playlist instead.
    			loadPlaylist(maxAge);
    		} else {

        		// A non-expandable playlist is built from the four resource arrays with this
        		// screen's id and repeat off; getPlaylistMode yields SEQUENTIAL unless a playlist
        		// or service is already present.
        		this.playlist = new PlaylistBuilder(this).setId("Radio68226/radio_playlist_357615_10265_68226").setTracks(this, R.array.Radio68226_track_files,
																								R.array.Radio68226_track_titles,
																								R.array.Radio68226_track_descriptions,
																								R.array.Radio68226_track_types).setExpansionMode(ExpansionMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();

        		// Make sure the list view has a valid adapter
       			updateListAdapter(listView);
    		}
    	}
    	
    	// Hardware volume keys then adjust the music stream on this screen.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	ActivityTracker.onActivityCreated(this);
    	ActivityHelper.setup(this);
    }
    
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);

		// Entries use the adapter position as their id and onContextItemSelected adds headerCount
		// again, so both sides must use the same offset.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + headerCount;

		// Nothing is added for a position outside the playlist; the track info entry appears only
		// when an item exists there.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
		    AudioItem audioItem = this.playlist.getItem(position);
		    if (audioItem != null) {
		        menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		    } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    if (this.ringtoneAllowed) {
		        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (this.notificationSoundAllowed) {
		        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (this.alarmSoundAllowed) {
		        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (this.shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		    }
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		// Dialog ids: 0 comes from DialogFactory, 2 shows track info, 3 is the indeterminate
		// progress shown while track info loads.
		switch (id) {
			case 0: {
				
				dialog = DialogFactory.create(this);
				break;
			}
			case 2: {

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Radio68226DialogClickListener(this))
				.setOnCancelListener(new Radio68226DialogCancelListener(this));
				dialog = builder.create();
				
				break;
			}
			case 3: {
				
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogCancelTaskListener(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = false;

		MenuInflater inflater = getSupportMenuInflater();
    	
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider's intent is built when the menu is created, so its text reflects the
		// track at that moment.
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				
				Intent intent = createShareIntent();
				provider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onDestroy() {
		
		ActivityTracker.onActivityDestroyed(this);

		super.onDestroy();
		
		// Cancels a running metadata task, drops the service reference and releases the album
		// art's drawables.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		
		int playlistPosition = position + this.headerCount;

		// Only a non-negative playlist index starts playback; the superclass is called either way.
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.refresh: {
				// The list position is saved before the playlist is replaced, so updateListAdapter
				// can restore it after the expand.
				saveListPosition();
				expandPlaylist();
				result = true;
				break;
			}
			case R.id.share: {
				Intent intent = createShareIntent();
				startActivity(intent);
				result = true;
				break;
			}
			// Shuffle entries leave result false, so MenuHelper and the superclass are also
			// offered the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		// Items not handled above go to MenuHelper first, then to the superclass.
		if (result == false && MenuHelper.handleOptionsItem(this, item)) {
			return true;
		}
		return result ||super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		
		ActivityTracker.pauseTracking();
		ActivityTracker.onActivityPaused(this);

		super.onPause();
		
		// Stores the scroll position and, with a playlist, its playback state and current index in
		// this activity's preferences.
		saveListPosition();
		
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	
		super.onPrepareDialog(id, dialog);
		switch (id) {
			
			case 2:
				// Dialog 2 is refilled from the track info fields each time it is shown.
				if (showingTrackInfo && trackInfoView != null) {
					populateTrackInfo(this);
				}
				break;
			case 3: {
					if (pendingTrackInfoItem != null) {
					AudioItem ai = pendingTrackInfoItem;
					// Live streams fetch metadata from the stream uri; other items read it from an
					// asset descriptor or from a file uri.
					if (ai.getTrackType().isLiveStream()) {
						pendingTrackInfoItem = ai;
						MetadataCallback callback = new MetadataCallback(this, ai);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ai.getUri()});
					} else {
						pendingTrackInfoItem = ai;
						PlaylistInfoCallback callback = new PlaylistInfoCallback(this, ai);
						if (ai.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String fromUri = ai.getUri();
								// The asset path is the playlist folder plus a slash, or just the
								// uri when there is no folder, e.g. folder music and uri a.mp3
								// give music/a.mp3.
								String assetPath = playlist.getFolder();
								if (assetPath == null || "".equals(assetPath)) {
									assetPath = "";
								} else {
									assetPath = assetPath + "/";
								}
								assetPath = assetPath + fromUri;
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoReset(this, ai));
								}
							}							
						} else {
							FileLoadTask task = new FileLoadTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{ai.getUri()});
						}
					}
				} else {
					// With no pending item an error toast is posted instead of starting a task.
					if (handler != null) {
						handler.post(new TrackInfoErrorToast(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Only an expandable playlist is refreshed: EXPANDED re-expands it, SAVED reloads one up
		// to a day old (86,400,000 ms), and any other status leaves it as is.
		if (this.playlistExpandable) {
			
	    	ActivityTracker.restartTracking();

    		PlaylistStatus status = Radio68226_PlaylistManager.loadStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		
	    		loadPlaylist(1000 * 60 * 60 * 24);
	    	}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		
		super.onRestoreInstanceState(state);

		savedListState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Applied once and cleared, so a later resume does not jump back to an old position.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise none is saved and
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		
		super.onStart();

		ActivityTracker.onActivityStarted(this);

		ActionBar bar = getSupportActionBar();
		MenuHelper.refreshActionBar(bar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		// bindingRequested blocks a second bind before serviceBound is set; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindingRequested) {
			
			// Start the service and bind to it
			bindingRequested = true;
			
			Intent intent = new Intent("com.galvobex.mderadio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when none is held; onStop clears them, so every start
		// after a stop registers them again.
		if (this.audioServiceReceiver == null) {

	    	IntentFilter broadcastFilter = new IntentFilter("com.galvobex.mderadio.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	broadcastFilter.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
	    	broadcastFilter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
	    	broadcastFilter.addAction("com.galvobex.mderadio.broadcast.ERROR");
	    	broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.audioServiceReceiver = new Radio68226$AudioServiceReceiver(this);
	    	if (this.audioServiceReceiver != null) {
	    		registerReceiver(this.audioServiceReceiver, broadcastFilter);
	    	}
		}
		if (this.ringtoneReceiver == null) {
			
	    	IntentFilter broadcastFilter = new IntentFilter("com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
	    	broadcastFilter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
	    	broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

	    	this.ringtoneReceiver = new Radio68226$SetRingtoneReceiver(this);
	    	if (this.ringtoneReceiver != null) {
	    		registerReceiver(this.ringtoneReceiver, broadcastFilter);
	    	}
		}
		if (this.playlistReceiver == null) {
			
	    	IntentFilter broadcastFilter = new IntentFilter("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.galvobex.mderadio.Radio68226.PlaylistManager.broadcast.ERROR");
	    	broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.playlistReceiver = new Radio68226$PlaylistManagerReceiver(this);
	    	if (this.playlistReceiver != null) {
	    		registerReceiver(this.playlistReceiver, broadcastFilter);
	    	}
		}

		// Fills the title, time and buttons if the service already plays this playlist.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Saved only when the manager is not already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio68226_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even if the bind was only requested, matching the bindService calls in onStart
		// and playTrack.
		if (serviceBound || bindingRequested) {
			
			// Unbind from the existing service
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropped so the title and seek bar views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.stopTracking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// **********************************************************************************************
	// Helper methods
	// **********************************************************************************************

	private Intent createShareIntent() {

		String textToShare = "";
		
		// Text comes from the service's current track when there is one, else from the playlist's
		// current item, with the station name as the fallback; e.g. now-playing text X with a
		// shown uri gives the listening-to string for X, a space, then the uri.
		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			String nowPlaying = this.audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				textToShare = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null && item.shouldShowUri()) {
				if (textToShare.length() > 0) {
					textToShare += " ";
				}
				textToShare += item.getUri();
			}
			
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {

			textToShare = buildNowPlayingText(this.playlist.getCurrentItem());
		}
		
		if (textToShare.length() == 0) {
			textToShare = getString(R.string.listening_to, MenuHelper.getStationName(this, themeId));
		}
    	
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
		
		return intent;
	}

	/**
	 * Hands a playlist to the audio service, first carrying over the service's current track and
	 * playback state when it already holds this playlist. A service playlist that is neither
	 * identical to activity.playlist nor the same playlist as the argument leaves the service
	 * untouched; a service with no playlist just receives the new one and syncs.
	 */
	static void setPlaylistOnAudioService(Radio68226 activity, Playlist playlist) {
		
		if (activity.audioService != null && playlist != null) {
			
			Playlist audioPlaylist = activity.audioService.getPlaylist();
			if (audioPlaylist != null) {
			
				Playlist.isLoggingEnabled();
				if (!audioPlaylist.isIdentical(activity.playlist)) {

					if (!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
				
					// Keep the track that the service is playing selected in the new playlist
					int trackIndex = audioPlaylist.getCurrentIndex();
					
					// The service playlist's index is kept only if its item there matches the
					// service's current item; otherwise that item is searched in the new playlist
					// by item, then by uri, and -1 leaves the index unchanged.
					if (trackIndex == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
						AudioItem currentTrack = activity.audioService.getCurrentItem();
						trackIndex = -1;
						if (currentTrack != null) {
							
							trackIndex = playlist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentTrack.getUri());
							}
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				// Update the playlist's state with the last playback state
				PlaybackState playbackState = activity.audioService.getPlaybackState();
				playlist.setPlaybackState(playbackState);
			}
			
			// Assign the local playlist to the audio service
			activity.audioService.setPlaylist(playlist);
			
			activity.audioService.syncState();
		}
	}
	
	private void setAsRingtone(int playlistPosition, int ringtoneType) {
		
		// Requires mounted external storage, a valid index and an item that is not a live stream;
		// the call ringtone also needs a phone radio, notification and alarm sounds do not.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem audioItem = null;
			Playlist list = playlist;
			if (list != null) {
				if (list.isValidIndex(playlistPosition)) {
					audioItem = list.getItem(playlistPosition);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									   Toast.LENGTH_LONG)
						.show();
					} else {
						
						// A ringtone can only be set on a device with phone service
						boolean isPhone = true;
						// With no telephony manager the device is treated as a phone.
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null) {
							isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						if (!(isPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

							// The item, the playlist folder and the ringtone type go to
							// SetRingtoneService.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER", list.getFolder());
							intent.putExtra("com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
       	} else {
				Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG)
				.show();
       	}
    }

	private String getRingtoneTypeName(int ringtoneType) {
		
		String name;
		
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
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
	 * The title always shows, with a placeholder when empty; artist, album, year, shoutcast and
	 * description each show their heading, line and text only when non-empty and hide all three
	 * otherwise.
	 */
	private void populateTrackInfo(Radio68226 radio) {
		
		if (radio.trackInfoView == null) {
			return;
		}

		TextView titleTextView = (TextView)radio.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			if (radio.trackInfoTitle != null && radio.trackInfoTitle.length() > 0) {
				titleTextView.setText(radio.trackInfoTitle);
			} else {
				titleTextView.setText(getString(R.string.track_has_no_title));
			}
		}
		View artistHeadingView = radio.trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = radio.trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)radio.trackInfoView.findViewById(R.id.artist_text);
		if (radio.trackInfoArtist != null && radio.trackInfoArtist.length() > 0) {
			
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(radio.trackInfoArtist);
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
		View albumHeadingView = radio.trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = radio.trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = (TextView)radio.trackInfoView.findViewById(R.id.album_text);
		if (radio.trackInfoAlbum != null && radio.trackInfoAlbum.length() > 0) {
			
			if (albumHeadingView != null) {
				albumHeadingView.setVisibility(View.VISIBLE);
			}
			if (albumLineView != null) {
				albumLineView.setVisibility(View.VISIBLE);
			}
			if (albumTextView != null) {
				albumTextView.setText(radio.trackInfoAlbum);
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
		View yearHeadingView = radio.trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = radio.trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = (TextView)radio.trackInfoView.findViewById(R.id.year_text);
		if (radio.trackInfoYear != null && radio.trackInfoYear.length() > 0) {
			
			if (yearHeadingView != null) {
				yearHeadingView.setVisibility(View.VISIBLE);
			}
			if (yearLineView != null) {
				yearLineView.setVisibility(View.VISIBLE);
			}
			if (yearTextView != null) {
				yearTextView.setText(radio.trackInfoYear);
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
		View shoutcastHeadingView = radio.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = radio.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = (TextView)radio.trackInfoView.findViewById(R.id.shoutcast_text);
		if (radio.trackInfoShoutcast != null && radio.trackInfoShoutcast.length() > 0) {
			
			if (shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.VISIBLE);
			}
			if (shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.VISIBLE);
			}
			if (shoutcastTextView != null) {
				shoutcastTextView.setText(radio.trackInfoShoutcast);
				shoutcastTextView.setVisibility(View.VISIBLE);
			}
		} else { 
			if (shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.GONE);
			}
			if (shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.GONE);
			}
			if (shoutcastTextView != null) {
				shoutcastTextView.setVisibility(View.GONE);
			}
		}
		View descriptionHeadingView = radio.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLineView = radio.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionTextView = (TextView)radio.trackInfoView.findViewById(R.id.description_text);
		if (radio.trackInfoDescription != null && radio.trackInfoDescription.length() > 0) {
			
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.VISIBLE);
			}
			if (descriptionLineView != null) {
				descriptionLineView.setVisibility(View.VISIBLE);
			}
			if (descriptionTextView != null) {
				descriptionTextView.setText(radio.trackInfoDescription);
				descriptionTextView.setVisibility(View.VISIBLE);
				
				ScrollView scroller = (ScrollView)radio.trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					// The scroll runnable is posted to the scroller, so it runs after this pass
					// instead of during it.
					scroller.post(new Radio68226ScrollToPositionRunnable(this, scroller));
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

	final void expandPlaylist() {

		Intent intent = new Intent("com.galvobex.mderadio.Radio68226.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68226_PlaylistManager.class);
		
		// A playlist built without tracks, with this screen's id, becomes the manager's current
		// playlist before the EXPAND request, which passes the resource arrays and file name; the
		// receiver later reads the manager's current playlist.
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Radio68226/radio_playlist_357615_10265_68226").setExpansionMode(ExpansionMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
		if (newPlaylist != null) {
			Radio68226_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68226_track_files);
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68226_track_titles);
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68226_track_descriptions);
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68226_track_types);
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
			intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
		}
	}

	/**
	 * Takes the mode from the local playlist, then from the service, then falls back to
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		
		PlaylistMode mode = null;
		if (mode == null) {
			
			if (this.playlist != null) {

				mode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				
				mode = this.audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * maxAge is in milliseconds: onCreate passes zero while track info is involved, a day
	 * otherwise, and onRestart passes a day.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.galvobex.mderadio.Radio68226.PlaylistManager.action.LOAD", null, this, Radio68226_PlaylistManager.class);
		intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
		intent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void playTrack(int position) {

		if (this.playlist != null) {
			// The index is set first so the playlist handed to the service below already points at
			// the chosen track.
			this.playlist.setCurrentIndex(position);
		}
		// Start playback
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (this.audioService != null) {
				
				this.audioService.setPlaylist(this.playlist);
				this.audioService.syncState();
				this.audioService.setResumeEnabled(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Dropping the title view makes updateNowPlaying set the title from the service
				// again.
				trackTitleView = null;
				
				// If the service is not bound yet, the play intent itself is also used to bind.
				if (!this.serviceBound) {
					this.bindingRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise isSamePlaylist decides.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Returns the "listening to" text for an item: its title with artist, album and year
	 * in parentheses, or its source if it has no title.
	 */
	private String buildNowPlayingText(AudioItem current) {

		String title = "";
		if (current != null) {

			title = current.getTitle();
			if (title != null && title.length() > 0) {

				String artist = current.getArtist();
				String album = current.getAlbum();
				String year = current.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album, year "2012" gives "Song (A,
				// 2012)".
				if (hasArtist || hasAlbum || hasYear) {
					
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A uri the item asks to show follows the text after a space.
				if (current.shouldShowUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += current.getUri();
				}
			} else {
				
				String source = current.getUri();
				if (source != null && source.length() > 0) {
					title = current.getUri();
				} else {
					title = "";
				}
			}
		}
		// The result is always wrapped in the listening-to string, even when the title is empty.
		return getString(R.string.listening_to, title);
	}

	private void showRefreshProgress() {
		
		// Without a menu item yet, the request is kept in progressPending and onCreateOptionsMenu
		// shows it later.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	final void savePlaylist() {
		
		Intent storePlaylistIntent = new Intent("com.galvobex.mderadio.Radio68226.PlaylistManager.action.SAVE", null, this, Radio68226_PlaylistManager.class);
		storePlaylistIntent.putExtra("com.galvobex.mderadio.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
		// The playlist reaches the manager through its static current playlist, set before the
		// SAVE request is sent; the intent carries only the file name.
		Radio68226_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(storePlaylistIntent);
	}

	private void saveListPosition() {
		
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// The first visible row and its pixel offset are stored, e.g. row 5 scrolled up by 20 px
		// gives listIndex 5 and listTop -20; updateListAdapter restores them.
		int top = firstView == null ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", top);
				if (this.playlist != null) {
					edit.putString("playerState", this.playlist.getPlaybackState().name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Sets the mode on the local and service playlists and in the shared AudioActivity
	 * preferences; a null or empty text shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String newModeText) {

		if (this.playlist != null) {
			this.playlist.setPlaylistMode(mode);
		}

		final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		// Save the playlist mode in shared prefs
		final SharedPreferences prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (newModeText != null && newModeText.length() > 0) {

			showStatus(newModeText);
		}
	}
	/**
	 * The service takes the repeat mode directly, the local playlist too, and the mode is stored
	 * in the shared AudioActivity preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String newModeText) {
		
		if (this.audioService != null) {

			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist!= null) {

			this.playlist.setRepeatMode(mode);
		}
		
		// Save the repeat mode in shared prefs
		final SharedPreferences prefs = getSharedPreferences("com.galvobex.mderadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (newModeText != null && newModeText.length() > 0) {

			showStatus(newModeText);
		}
	}
	private void showStatus(String message) {
		
		if (message != null && message.length() > 0) {

			if (this.statusToast == null) {
				
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {

				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}
	
	private void showTimeCurrent(String text) {
		
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		
		// statusText is updated even when no title view exists yet, so saved state and receivers
		// still see the last text.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void updateListAdapter(ListView listView) {
		
		if (listView != null) {

			// Make sure the list view has a valid adapter
			if (getListAdapter() == null) {

         		setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio68226));
			} else {
				// An existing adapter is pointed at the current playlist rather than replaced.
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restore the scroll position and top from the saved shared prefs
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// On a fresh start with both playlist and service present, the first track plays if
			// the service says playback should start, or if a start was requested while it held
			// another playlist; firstLoad is then cleared so this runs once.
			if (this.firstLoad && this.playlist != null && this.audioService != null) {

				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				
				if ((this.audioService.shouldStartPlayback()) ||
					(this.audioService.wasStartRequested() && !samePlaylist)
					) {
					
	    			playTrack(0);
				}
				this.firstLoad = false;
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Pause shows only while playing this playlist; every other case shows play, so the two
		// buttons are never both visible.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	final void hideRefreshProgress() {
		
		if (this.refreshMenuItem != null) {
			
			this.refreshMenuItem.setActionView(null);
		}
		// Clearing progressPending also drops a spinner request made before the menu existed.
		this.progressPending = false;
	}

	final void updateNowPlaying() {

		// Does nothing unless the service plays this playlist.
		if (this.audioService == null || !isPlayingThisPlaylist()) {

			return;
		}

		if (this.audioService.hasCurrentTrack()) {
			// The title is taken from the service only while trackTitleView is null, as after
			// onStop or playTrack dropped it.
			if (this.trackTitleView == null) {
				setTrackTitle(this.audioService.getNowPlayingText());
			}
			int seekPos = this.audioService.getCurrentPosition();
			// A position of -1 shows 0:00.
			if (seekPos != -1) {
				showTimeCurrent(TimeFormatter.format(seekPos));
			} else {
				showTimeCurrent("0:00");
			}
			
			if (this.audioService.isPlaying() && this.timeCurrentView != null) {
				// The progress updater is posted once, one second later, and only while the
				// service is playing.
				this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
			}
		} else {
			
			showTimeCurrent("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
}
