/*
 * Runs the radio screen: a list of tracks from a playlist built from resource arrays, with play,
 * pause, stop, previous and next controls driven through a bound audio service. onCreate builds
 * the playlist directly or, when it can be expanded, asks a playlist manager service to load or
 * expand it. Three receivers registered in onStart then feed service results back into shared
 * fields such as playlist, audioService, seekBar and statusText. Playback commands go out as
 * intents carrying the service's own action strings, and most screen updates are guarded by
 * isPlaylistActive. onStop undoes onStart: it unbinds, unregisters the receivers and drops cached
 * views.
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
import android.content.res.AssetManager;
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
import android.widget.ListAdapter;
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

public class Radio63379 extends SherlockListActivity implements
		View.OnClickListener {
	private static final int DIALOG_ERROR = 0;
	/**
	 * These dialog ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	static boolean enableLogging = true;
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * A value of -1 means unset; onCreate fills it from MenuHelper once, and onStart and the share
	 * fallback text reuse it.
	 */
	int themeId = -1;
	private Radio63379$PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private View infoView;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private boolean retainingInstance;

	/**
	 * Holds the list scroll state written in onSaveInstanceState and read in
	 * onRestoreInstanceState; onResume applies it once and clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it late.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	private TextView titleView;

	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Radio63379$AudioServiceReceiver audioReceiver;

	private Radio63379$SetRingtoneReceiver ringtoneReceiver;

	private final Handler handler = new Handler();

	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new Radio63379PlayerConnection(this);

	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * The track info fields feed the info dialog and round-trip through the instance-state bundle,
	 * so the dialog content survives recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	/**
	 * Mirrors the last title given to setTrackTitle; the receivers compare it with the no-track
	 * string to decide whether to blank the title.
	 */
	String statusText;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog opens and saved
	 * under GettingTrackInfo, so a recreated activity can fetch again.
	 */
	AudioItem pendingItem;
	String trackShoutcast;
	String trackDescription;
	int infoScrollY;
	/**
	 * True only on a fresh start without saved state; refreshList uses it once to decide on
	 * auto-play.
	 */
	boolean firstLoad;

	Playlist playlist;
	/**
	 * Together with serviceRequested, this keeps a second bindService from being issued while one
	 * is pending; onStop unbinds when either flag is set.
	 */
	boolean serviceBound = false;
	SeekBar seekBar;
	TextView timeView;
	private ImageView albumArt;
	private ImageButton playButton;

	AudioService audioService;
	/**
	 * These flags gate the share item and the context menu entries; only shareAllowed starts true.
	 */
	private boolean shareEnabled = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	/**
	 * Added to every list position before it is used as a playlist index.
	 */
	private int listOffset;
	boolean blinkOn = false;

	private ServiceConnection cacheConnection = new Radio63379CacheConnection(this);
	boolean cacheBound;
	AudioCacheService cacheService;

	/**
	 * pauseProgressTimer starts this controller's blinking and resumeProgressTimer stops it.
	 */
	ProgressController progressTimer = new ProgressController(new Radio63379BlinkRunnable(this));
	/**
	 * updateProgress posts this runnable one second ahead while the service is playing.
	 */
	Runnable progressRunnable = new Radio63379ProgressUpdater(this);

	LoadTask infoTask;
	AudioCache loadTask;

	private boolean serviceRequested = false;

	/**
	 * False when audioService or playlist is null; otherwise the answer depends on whether the
	 * service's playlist is the same playlist as this one.
	 */
	final boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * A track counts as cached only when the cache service is bound, the uri is non-empty and a
	 * file exists at the path the service gives for it.
	 */
	boolean isCached(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = this.getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			type = this.getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			type = this.getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return type;
	}

	/**
	 * Hands compareTo to the audio service after aligning its current index and playback state
	 * with the service. When the service list is not identical to this.playlist but is the same
	 * playlist as compareTo, the index is taken from the service list if it still points at the
	 * service's current item; otherwise the item is looked up. A service list for a different
	 * playlist ends the sync without handing anything over. With no service list, compareTo is
	 * handed over unchanged.
	 */
	void syncPlaylist(Playlist compareTo) {
		if ((this.audioService != null) && (compareTo != null)) {
			Playlist serviceList = this.audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.isLoggingEnabled();

				if (!serviceList.isIdentical(this.playlist)) {
					if (serviceList.isSamePlaylist(compareTo)) {
						int index = serviceList.getCurrentIndex();

						// Example: the service list says index 3, but the service now plays
						// another item. The index resets to -1, and the item is searched in
						// compareTo first as an item, then by its uri. If it is still -1,
						// compareTo keeps its own index.
						if (index == -1
								|| !AudioItem.isSameItem(serviceList.getItem(index),
										this.audioService.getCurrentItem())) {
							AudioItem current = this.audioService.getCurrentItem();
							index = -1;

							if (current != null) {
								index = compareTo.indexOf(current);

								if (index == -1) {
									index = compareTo
											.indexOfUri(current.getUri());
								}
							}
						}

						if (compareTo.isValidIndex(index)) {
							compareTo.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}

				// The state is copied only when the service already has a list.
				compareTo.setPlaybackState(this.audioService.getPlaybackState());
			}

			this.audioService.setPlaylist(compareTo);
			this.audioService.syncState();
		}
	}

	/**
	 * Looks up the time view on first use and caches it; if the layout has no such view, the call
	 * does nothing.
	 */
	void setTimeText(String time) {
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeView != null) {
			this.timeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so it stays the value saved in state
	 * and compared by the receivers.
	 */
	void setTrackTitle(String title) {
		this.statusText = title;

		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Does nothing until setTimeText has cached timeView; after stopping the blinking, it forces
	 * the time visible.
	 */
	void resumeProgressTimer() {
		if (this.progressTimer != null && this.timeView != null) {
			this.progressTimer.stopBlinking();
			this.timeView.setVisibility(View.VISIBLE);
		}
	}

	void pauseProgressTimer() {
		if (this.progressTimer != null) {
			this.progressTimer.startBlinking();
		}
	}

	/**
	 * Used on Stopped: it finds the seek bar if onStop dropped it, then rewinds both the bar and
	 * the time text to zero.
	 */
	void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setTimeText("0:00");
	}

	/**
	 * Builds a fresh playlist from the fixed id and the current modes and publishes it as the
	 * manager's current playlist. It then starts the EXPAND action with the four track resource
	 * arrays and the JSON file name, asking the manager to save after expanding. The result comes
	 * back as PLAYLIST_EXPANDED or ERROR in the playlist receiver, which hides the progress shown
	 * here. If the builder returns null, the user gets a toast and the list is refreshed with the
	 * existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.galvobex.mderadio.Radio63379.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Radio63379_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this)
				.setId(
						"Radio63379/radio_playlist_357615_10265_63379")
				.setExpansionMode(ExpansionMode.AUTOMATIC)
				.setPlaylistMode(this.getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(this.getClass().getName()).build();

		if (playlist != null) {
			Radio63379_PlaylistManager.setCurrentPlaylist(playlist);
		}

		if (playlist != null) {
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio63379_track_files);
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio63379_track_titles);
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio63379_track_descriptions);
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio63379_track_types);
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.FILENAME",
					"Radio63379_playlist.json");
			intent.putExtra(
					"com.galvobex.mderadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			this.startService(intent);
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			this.refreshList(this.getListView());
		}
	}

	/**
	 * The sources are tried in order: this playlist, then the service, then SEQUENTIAL. In
	 * onCreate on a fresh activity neither field is set yet, so a newly built playlist starts
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;

		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset so refreshList can restore the scroll with
	 * setSelectionFromTop; an empty list saves an offset of 0. When a playlist exists, its
	 * playback state and current index are stored as well.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
		View firstChild = this.getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);

				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlaybackState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The text comes from the service's current track when it has one: the listening_to text for
	 * the title, plus the uri when the item allows it. Otherwise it comes from the playlist's
	 * current item. If the chosen source gives empty text, the station name from MenuHelper is
	 * shared instead.
	 */
	private Intent createShareIntent() {
		String text = "";

		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			String title = this.audioService.getNowPlayingText();

			if (title != null && title.length() > 0
					&& !title.equals(this.getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to, title);
			}

			AudioItem item = this.audioService.getCurrentItem();

			if (item != null && item.shouldShowUri()) {
				// Example: a title of Song and an item that shows its uri give the listening_to
				// text for Song, a space, then the uri.
				if (text.length() > 0) {
					text += " ";
				}

				text += item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			text = this.buildNowPlayingText(this.playlist.getCurrentItem());
		}

		String shareText = text.length() == 0
				? this.getString(R.string.listening_to, MenuHelper.getStationName(this, this.themeId))
				: text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Swaps the refresh menu item for an indeterminate progress view; hideRefreshProgress restores
	 * it.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshPending = false;
		} else {
			// The menu is not ready yet; start the progress once it is created.
			this.refreshPending = true;
		}
	}

	/**
	 * The intent carries only the file name, so the playlist to save is published through the
	 * manager's static current playlist before SAVE starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.galvobex.mderadio.Radio63379.PlaylistManager.action.SAVE",
				null,
				this,
				Radio63379_PlaylistManager.class);

		intent.putExtra(
				"com.galvobex.mderadio.PlaylistManager.extra.FILENAME",
				"Radio63379_playlist.json");
		Radio63379_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON playlist and passes age under the MAX_AGE_MILLISECS
	 * extra. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent(
				"com.galvobex.mderadio.Radio63379.PlaylistManager.action.LOAD",
				null,
				this,
				Radio63379_PlaylistManager.class);

		intent.putExtra(
				"com.galvobex.mderadio.PlaylistManager.extra.FILENAME",
				"Radio63379_playlist.json");
		intent.putExtra(
				"com.galvobex.mderadio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				age);

		this.startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll saved by saveListPosition. On the first load after a fresh start, with both a
	 * playlist and a bound service, it plays index 0 if the service says playback should start. It
	 * also plays index 0 if a start was requested while another playlist is active.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = this.getListAdapter();

			if (listAdapter == null) {
				this.setListAdapter(new PlaylistAdapter(this,
						this.playlist, R.layout.audio_list_row_radio63379));
			} else {
				// The cast requires any adapter set on this list to be a PlaylistAdapter.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) this
						.getListAdapter();

				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// With nothing saved, the defaults of 0 and 0 put the list at its top.
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (this.firstLoad && this.playlist != null
					&& this.audioService != null) {
				boolean isPlaylistActive = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.shouldStartPlayback()
						|| (this.audioService.wasStartRequested() && !isPlaylistActive)) {
					this.playTrack(0);
				}

				// firstLoad is cleared only once a playlist and service were both present, so
				// auto-play is decided at most once.
				this.firstLoad = false;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's list, which can be separate objects.
	 * It then stores the mode name under PLAYLIST_MODE in the AudioActivity preferences; a null or
	 * empty toast shows nothing.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toast) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(playlistMode);
		}

		Playlist list = null;

		if (this.audioService != null) {
			list = this.audioService.getPlaylist();
		}

		if (list != null) {
			list.setPlaylistMode(playlistMode);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.galvobex.mderadio.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * Unlike setPlaylistMode, this gives the mode to the service through its own setter rather
	 * than through its playlist. It stores the name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.galvobex.mderadio.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * Reuses one Toast, so repeated messages replace the shown text instead of queuing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * isPlaying is forced false unless this playlist is the service's, so playback of another
	 * playlist shows the play button here. The two buttons are always set to opposite visibility.
	 */
	void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlaylistActive();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Precondition: a list adapter is set and index is a valid position in it. The service is
	 * given this playlist with resuming off before the play intent carries the index.
	 */
	void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		ListAdapter listAdapter = this.getListAdapter();
		AudioItem item = (AudioItem) listAdapter.getItem(index);

		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.syncState();
				this.audioService.setResumeEnabled(false);

				Intent intent = new Intent(
						this.audioService.getPlayAction(),
						null,
						this,
						this.audioService.getClass());

				intent.putExtra(
						"com.galvobex.mderadio.extra.TRACK_INDEX",
						index);

				this.startService(intent);
				// Clearing titleView makes the next updateProgress take the new now-playing text
				// from the service.
				this.titleView = null;

				// Before the bind completes, the same intent is used to bind; once bound, progress
				// is updated at once.
				if (!this.serviceBound) {
					this.serviceRequested = true;
					this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updateProgress();
				}
			}
		}
	}

	/**
	 * Formats an item as its title plus a parenthesised list of album, artist and year, each
	 * included only when non-empty, then the uri if the item shows it. With an empty title, the
	 * uri alone is used. Every result, including the empty text for a null item, is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String description="";
				if (item != null) {
					description = item.getTitle();

					if ((description != null) && (description.length() > 0)) {
						String album = item.getAlbum();
						String artist = item.getArtist();
						String year = item.getYear();
						boolean hasNoAlbum = ((album == null) || (album.length() <= 0));
						boolean isArtistPresent = ((artist != null) && (artist.length() > 0));
						boolean isYearPresent = ((year != null) && (year.length() > 0));

						// Example: title A, no album, artist B, year C gives A (B, C); title A
						// with only album D gives A (D).
						if (!hasNoAlbum || isArtistPresent || isYearPresent) {
							String moreInfo = description + " (";

							if (!hasNoAlbum) {
								moreInfo += album;

								if (isArtistPresent) {
									moreInfo += (", " + artist);
								}

								if (isYearPresent) {
									moreInfo += (", " + year);
								}
							} else if (isArtistPresent) {
								moreInfo += artist;

								if (isYearPresent) {
									moreInfo += (", " + year);
								}
							} else if (isYearPresent) {
								moreInfo += year;
							}

							moreInfo += ")";
							description = moreInfo;
						}

						if (item.shouldShowUri()) {
							if (description.length() > 0) {
								description += " ";
							}

							description += item.getUri();
						}
					} else {
						String uri = item.getUri();

						if ((uri == null) || (uri.length() <= 0)) {
							description = "";
						} else {
							description = item.getUri();
						}
					}
				}
				description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Runs only when this playlist is the service's. It shows the service position, or 0:00 when
	 * the position is -1 or there is no track. While the service plays, it posts progressRunnable
	 * for one second later, and it sets the buttons from isPlaying. The title is read from the
	 * service only after titleView was cleared, as playTrack and onStop do.
	 */
	final void updateProgress() {
		if (this.audioService != null && this.isPlaylistActive()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.titleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getCurrentPosition();

				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying()) {
					if (this.timeView != null) {
						this.timeView.postDelayed(this.progressRunnable,
								1000);
					}
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist, a valid position, an item
	 * that is not a live stream, and for ringtones a phone radio. Each failure shows a toast, some
	 * naming the sound type. A missing TelephonyManager counts as a phone. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item=null;
				if (this.playlist.isValidIndex(position))
					item = this.playlist.getItem(position);


				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager phone = (TelephonyManager) this
								.getSystemService(Context.TELEPHONY_SERVICE);
						boolean isPhone = phone == null
								|| phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.galvobex.mderadio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.galvobex.mderadio.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.getFolder());
							intent.putExtra(
									"com.galvobex.mderadio.SetRingtoneService.RINGTONE_TYPE",
									type);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							this.getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also clears refreshPending, so a menu created later does not bring the progress back.
	 */
	final void hideRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}

		this.refreshPending = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Each control button becomes an intent for the service's own play, pause, stop, previous or
	 * next action. Previous and next move only the local playlist and redraw the list when this
	 * playlist is not the service's.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands this playlist to the service and sends its current index, or 0
					// when there is no playlist, always as the stream player type.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.syncState();

					Intent intent = new Intent(
							this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass());
					int index = 0;

					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.galvobex.mderadio.extra.TRACK_INDEX", index);
					intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isPlaylistActive()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist
							.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistActive()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist
							.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					this.setPlaylistMode(
							PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					this.setPlaylistMode(
							PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
				// playlist the cycle starts from OFF.
				RepeatMode repeatMode = (this.playlist != null) ? this.playlist.getRepeatMode() : RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(
							RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(
							RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(
							RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the list row position and the group id picks the action. The position
	 * plus listOffset becomes the playlist index. An id of -1, or a group with no case, goes to
	 * the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		boolean result;

		if (id != -1) {
			id += this.listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneAllowed) {
					this.setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (this.notificationAllowed) {
					this.setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (this.alarmAllowed) {
					this.setAsRingtone(id, RingtoneManager.TYPE_ALARM);
				}

				break;

			// Sharing a row builds the same now-playing text as the share menu, falling back to
			// the station name when the text is empty.
			case 4:
				if (this.shareAllowed) {
					Intent intent = null;

					if (this.playlist != null) {
						AudioItem currentItem = this.playlist.getItem(id);

						if (currentItem != null) {
							String text = this.buildNowPlayingText(currentItem);

							if (text.length() == 0) {
								text = this.getString(
										R.string.listening_to,
										MenuHelper.getStationName(this,
												this.themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}

				break;

			// Stores the item and opens the progress dialog; onPrepareDialog then starts the info
			// task from pendingItem.
			case 6:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(id);

					if (trackItem != null) {
						trackItem.getTrackType().isLiveStream();
						this.pendingItem = trackItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 11 and 12 download a downloadable, non-live item, either directly through the
			// bound cache service or by starting it with a DOWNLOAD intent. The AUTOPLAY extra and
			// the last download argument are true for 11 and false for 12.
			case 11:
				if (this.playlist != null) {
					AudioItem itemToCache = this.playlist.getItem(id);

					if (itemToCache != null && itemToCache.isDownloadable()
							&& !itemToCache.getTrackType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(
									itemToCache.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.galvobex.mderadio.extra.FROM_URI",
									itemToCache.getUri());
							intent.putExtra(
									"com.galvobex.mderadio.extra.AUTOPLAY",
									true);
							this.startService(intent);
						}
					}
				}

				break;

			case 12:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(id);

					if (trackItem != null && trackItem.isDownloadable()
							&& !trackItem.getTrackType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(
									trackItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.galvobex.mderadio.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.galvobex.mderadio.extra.FROM_URI",
									trackItem.getUri());
							intent.putExtra(
									"com.galvobex.mderadio.extra.AUTOPLAY",
									false);
							this.startService(intent);
						}
					}
				}

				break;

			// Cancelling works only through a bound cache service; without one, nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem trackItem = this.playlist.getItem(id);

					if (trackItem != null) {
						this.cacheService.cancelDownload(trackItem
								.getUri());
					}
				}

				break;

			// Groups 14 and 15 both play the chosen index.
			case 14:
				this.playTrack(id);
				break;

			case 15:
				this.playTrack(id);
				break;

			case 16:
				// Pause, and stop in group 17, are sent only when the service holds this playlist
				// and the chosen item is its current track.
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylistActive = false;

					if (this.playlist.isSamePlaylist(this.audioService
							.getPlaylist())) {
						isPlaylistActive = this.playlist
								.isCurrentIndex(id);
					}

					if (isPlaylistActive) {
						this.audioService.syncState();

						this.audioService.setResumeEnabled(false);

						Intent intent = new Intent(
								this.audioService.getPauseAction(),
								null,
								this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

			case 17:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylistActive = false;

					if (this.playlist.isSamePlaylist(this.audioService
							.getPlaylist())) {
						isPlaylistActive = this.playlist
								.isCurrentIndex(id);
					}

					if (isPlaylistActive) {

						this.audioService.syncState();

						this.audioService.setResumeEnabled(false);

						Intent intent = new Intent(
								this.audioService.getStopAction(),
								null,
								this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

			// Rewinds a track. For the active current track, the service position is reset and the
			// cached progress zeroed; for any other track, only the cached progress is zeroed,
			// which needs the cache service. The list is redrawn only when one of these ran.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylistActive = false;
					boolean changed;

					if (this.playlist.isSamePlaylist(this.audioService
							.getPlaylist())) {
						isPlaylistActive = this.playlist
								.isCurrentIndex(id);
					}

					if (isPlaylistActive) {
						this.audioService.syncState();

						this.audioService.setResumeEnabled(false);

						this.audioService.resetPosition();

						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getItemUri(id), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(
								this.playlist.getItemUri(id), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletes the cached copy directly through the bound cache service or through a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					AudioItem itemToDelete = this.playlist.getItem(id);

					if (itemToDelete != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(itemToDelete
									.getUri());
						} else {
							Intent intent = new Intent(
									"com.galvobex.mderadio.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.galvobex.mderadio.extra.FROM_URI",
									itemToDelete.getUri());
							this.startService(intent);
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

	/**
	 * Inflates and wires the controls, sets up the action bar, restores track info and refresh
	 * flags from saved state, then obtains the playlist. Binding the service and registering the
	 * receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) this
				.findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout and
			// findViewById finds the buttons below.
			musicControlsStub.setInflatedId(View.NO_ID);

			View controlsView = musicControlsStub.inflate();

			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controlsView
						.findViewById(R.id.track_title);

				if (titleView != null) {
					try {
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		if (this.themeId == -1) {
			this.themeId = MenuHelper.getActionBarColor(this);
		}

		ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this, "list"));
			MenuHelper.setActionBarColor(actionBar, this.themeId);
		}

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);

		View frostingView = this.findViewById(R.id.background_frosting);

		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		boolean wasGettingTrackInfo = false;

		// Saved state brings back the info dialog data and the refresh flags; statusText is shown
		// again at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				this.setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated activity has saved state, so it never auto-plays in refreshList.
		firstLoad = savedInstanceState == null;

		// When the manager is not busy, an expandable playlist is loaded from the saved file and
		// any other playlist is built in place from the resource arrays and shown at once.
		if (!Radio63379_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable=Playlist.isExpandable(this, R.array.Radio63379_track_types,
					R.array.Radio63379_track_files);
					if (playlistExpandable) {
						needRefreshAction = true;
						// A saved playlist younger than one day is reused, unless track info is being restored.
						long maxAge = DateUtils.DAY_IN_MILLIS;
						if (showingTrackInfo || wasGettingTrackInfo)
							maxAge = 0;
						loadPlaylist(maxAge);

					} else {
						playlist = new PlaylistBuilder(this)
				.setId(
						"Radio63379/radio_playlist_357615_10265_63379")
				.setTracks(this, R.array.Radio63379_track_files,
						R.array.Radio63379_track_titles,
						R.array.Radio63379_track_descriptions,
						R.array.Radio63379_track_types).setExpansionMode(
						ExpansionMode.AUTOMATIC).setPlaylistMode(
						this.getPlaylistMode()).setRepeatMode(
						RepeatMode.OFF).setActivityClassName(this.getClass().getName())
								.build();
						refreshList(listView);
					}
		} else {
			// On recreation the flags come from the bundle, so they are recomputed only on a fresh
			// start. The playlist itself arrives later through the receiver registered in onStart.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio63379_track_types, R.array.Radio63379_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio63379_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onActivityCreated(this);
		ActivityHelper.setup(this);
	}

	/**
	 * Menu entries use the row position as their id and a group id for the action, which
	 * onContextItemSelected reads back. Only a valid playlist index gets entries, and the track
	 * info entry needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + this.listOffset;

		if (this.playlist != null) {
			boolean isValidIndex = this.playlist
					.isValidIndex(position);
			if (isValidIndex) {
				AudioItem item = this.playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneAllowed) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (this.notificationAllowed) {
					menu.add(2, info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmAllowed) {
					menu.add(3, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareAllowed) {
					menu.add(4, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dialogs shown with showDialog are created once per id and kept, so infoView set here is the
	 * one onPrepareDialog fills each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERROR:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.infoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(
					this.infoView).setPositiveButton(android.R.string.ok,
					new Radio63379ClickListener(this));
			builder.setOnCancelListener(new Radio63379DismissCancelListener(this));
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this
					.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio63379CancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item stays only when shareEnabled is set. The refresh item stays only when
	 * needRefreshAction is set, and a progress request made before the menu existed is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(this.createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.refreshPending) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info task and drops the service, the pending item and the album art
	 * images.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (this.pendingItem != null) {
			pendingItem = null;
		}
		this.audioService = null;

		if (this.albumArt != null) {
			this.albumArt.setImageDrawable(null);
			this.albumArt.setBackgroundDrawable(null);
			this.albumArt = null;
		}
	}

	/**
	 * A negative index is skipped; playTrack needs a valid adapter position.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = position + this.listOffset;
		if(index>=0)
		this.playTrack(index);
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * A false result lets MenuHelper and then the superclass handle the item. The shuffle items
	 * leave it false, and the repeat items set it only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getStopAction(),
						null,
						this,
						this.audioService.getClass());
				this.startService(intent);
			}

			result = true;
			break;

		case R.id.refresh:
			// The scroll is saved first so refreshList can restore it after expansion.
			this.saveListPosition();
			this.expandPlaylist();
			result = true;
			break;

		case R.id.share:
			this.startActivity(this.createShareIntent());
			result = true;
			break;

		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			this.setPlaylistMode(
					PlaylistMode.SEQUENTIAL,
					null);
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(
						RepeatMode.ONE_TRACK,
						null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(
						RepeatMode.ALL_TRACKS,
						null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService service = this.audioService;
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			result = true;
			break;

		default:
			break;
		}

		return result || MenuHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseTracking();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// Saving here lets refreshList restore the scroll after the activity returns.
		this.saveListPosition();

		this.retainingInstance = false;
	}

	/**
	 * For the info dialog, each field's heading, line and text are shown only when the stored
	 * value is non-empty, and an empty title shows a placeholder string instead. For the progress
	 * dialog, the fetch task for pendingItem is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.infoView != null) {
				TextView titleView = (TextView) this.infoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					if (this.trackTitle != null
							&& this.trackTitle.length() > 0) {
						titleView.setText(this.trackTitle);
					} else {
						titleView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.infoView
						.findViewById(R.id.artist_heading);
				View artistLine = this.infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.infoView
						.findViewById(R.id.artist_text);

				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackArtist);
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

				View albumHeading = this.infoView
						.findViewById(R.id.album_heading);
				View albumLine = this.infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.infoView
						.findViewById(R.id.album_text);

				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackAlbum);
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

				View yearHeading = this.infoView.findViewById(R.id.year_heading);
				View yearLine = this.infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.infoView
						.findViewById(R.id.year_text);

				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackYear);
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

				View shoutcastHeading = this.infoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.infoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.infoView
						.findViewById(R.id.shoutcast_text);

				if (this.trackShoutcast != null
						&& this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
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

				View descriptionHeading = this.infoView
						.findViewById(R.id.description_heading);
				View descriptionLine = this.infoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.infoView
						.findViewById(R.id.description_text);

				if (this.trackDescription != null
						&& this.trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) this.infoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// post runs the scroll runnable later on the UI thread, after this
							// method returns.
							scrollView.post(new Radio63379ScrollRunnable(this, scrollView));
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The task is chosen by item kind: stream metadata for live streams, an asset file
			// descriptor for assets, and a file loader otherwise. With no pending item, an error
			// toast runnable is posted.
			if (this.pendingItem != null) {
				AudioItem item = this.pendingItem;
				boolean isLive = item.getTrackType().isLiveStream();

				if (isLive) {
					this.pendingItem = item;
					Radio63379MetadataCallback metadataCallback = new Radio63379MetadataCallback(this,item);
					StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
					infoTask = streamTask;
					streamTask.execute(item.getUri());
				} else {
					this.pendingItem = item;
					Radio63379TrackLoadCallback trackCallback=new Radio63379TrackLoadCallback(this,item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
						infoTask = assetTask;

						try {
							String audioUri = item.getUri();

							String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
							// Asset uris are prefixed with the playlist folder only when the
							// folder is non-empty.
							if (folder != null && !"".equals(folder)) {
								audioUri = folder + "/" + audioUri;
							}

							AssetManager assets = this.getAssets();
							AssetFileDescriptor afd = assets
									.openFd(audioUri);
							assetTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							// If the asset cannot be opened, the task state is cleared and the
							// info shower is still posted with the item.
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Radio63379TrackInfoShower(this,item));
							}
						}
					} else {
						FileLoadTask fileTask = new FileLoadTask(trackCallback);
						infoTask = fileTask;
						fileTask.execute(item
								.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio63379ErrorToast(this));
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

		// An expanded list is expanded again. A saved one is reloaded if younger than a day.
		// Other statuses do nothing.
		if (this.playlistExpandable) {
			ActivityTracker.restartTracking();
			PlaylistStatus status = Radio63379_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list state is applied once and cleared, so a later resume without new saved state
		// does not jump back.
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * These keys are the ones onCreate and onRestoreInstanceState read back. The scroll offset is
	 * captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		this.listState = this.getListView().onSaveInstanceState();

		outState.putParcelable("listState", this.listState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingItem);
		}

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once with a START intent for the stream player and registers the
	 * three receivers if they are not already registered. The final updateProgress does nothing
	 * while audioService is null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onActivityStarted(this);
		MenuHelper.refreshActionBar(this.getSupportActionBar(), this.themeId);

		playerType = PodcastPreferences.getPlayerType(this);


		if (!this.serviceBound && !this.serviceRequested) {
			this.serviceRequested = true;
			Intent intent = new Intent(
					"com.galvobex.mderadio.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.galvobex.mderadio.extra.PLAYER_TYPE", PlayerType.STREAM.getCode());

			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {

			IntentFilter receiverIntentFilter = new IntentFilter(
					"com.galvobex.mderadio.broadcast.STATE_CHANGED");
			receiverIntentFilter
					.addAction("com.galvobex.mderadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverIntentFilter
					.addAction("com.galvobex.mderadio.broadcast.POSITION_CHANGED");
			receiverIntentFilter.addAction("com.galvobex.mderadio.broadcast.TRACK_CHANGED");
			receiverIntentFilter.addAction("com.galvobex.mderadio.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Radio63379$AudioServiceReceiver(this);

			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, receiverIntentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.galvobex.mderadio.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.galvobex.mderadio.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio63379$SetRingtoneReceiver(this);

			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver,
						ringtoneIntentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter receiverIntentFilter = new IntentFilter(
					"com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");

			receiverIntentFilter.addAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverIntentFilter.addAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverIntentFilter.addAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverIntentFilter.addAction("com.galvobex.mderadio.Radio63379.PlaylistManager.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio63379$PlaylistManagerReceiver(this);

			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver,
						receiverIntentFilter);
			}
		}

		this.updateProgress();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * unbinds and unregisters everything onStart set up, so the next onStart binds and registers
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Radio63379_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceRequested = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached title and seek bar views are dropped so they are looked up again, and the
		// title is reread from the service on the next updateProgress.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		ActivityTracker.stopTracking();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
