/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService handles downloads and
 * per-track cache state. The playlist is either built at once from resource arrays or, when those
 * arrays mark it expandable, loaded from a saved JSON file or expanded by
 * Radio93459_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver and a one-second position runnable keep the
 * controls in step with the service, and a blink timer flashes the elapsed time while paused.
 * Services and receivers are bound and registered in onStart and released in onStop, and the
 * pending-permission fields carry a sound-setting request across the write-settings screen and the
 * storage permission prompt.
 */
package com.pridetia.britishradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and long presses from AudioListAdapter arrive through its two listener interfaces, and
 * the control bar buttons through View.OnClickListener, so onItemClick, onCreateContextMenu and
 * onClick are where user actions on the list and the bar enter this class.
 */
public class Radio93459 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	// Context menu group for the track info entry
	private static final int MENU_CONTEXT_TRACK_INFO = 6;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each group ID picks a branch in onContextItemSelected, while every entry's item ID is the
	 * row position, so one menu item carries both the action and the track it acts on.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	// Permission requests
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * These request codes are also the values kept in pendingPermissionRequest, so
	 * onRequestPermissionsResult can switch on the code it gets back; REQUEST_WRITE_SETTINGS
	 * returns through onActivityResult instead, and its value of 50 keeps it apart from the three
	 * sound codes.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * IDs passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or,
	 * for the progress dialog, starts the fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// State
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate fills it from the theme accent, and the share text falls
	 * back to its color name.
	 */
	private int themeColor = -1;
	private String statusText;

	// State (tracking current requested permissions)
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the row position waiting for a sound setting, while pendingPermissionRequest holds the
	 * request code; both are -1 when nothing is pending and are reset whenever a prompt is
	 * refused, cancelled or completed.
	 */
	private int pendingPermissionType = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	// Colors
	private int foregroundColor = -536870913;
	/**
	 * Both are replaced by applyToolbarColors; secondaryColor copies foregroundColor unless the
	 * toolbar theme resolves to a non-zero resource, in which case it takes that theme's accent.
	 */
	private int secondaryColor = -536870913;
	/**
	 * True from the bind call in onStart or playTrackAt until onStop, so onStart does not issue a
	 * second bind while the first connection is still on its way.
	 */
	private boolean serviceBinding = false;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide both which entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; as set here, only sharing is on.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// Services
	private AudioService audioService;
	/**
	 * Set only by the connection callbacks and onStop; several paths read it to choose between
	 * binding and just refreshing the UI.
	 */
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service rather than an interface, so
			// the activity calls AudioService methods on it directly.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist checks below, so it reflects whatever the
			// service was already playing when the bind completed.
			refreshPlaybackUi();

			// Read into a local because the field may be replaced by the service's own instance a
			// few lines down, while the rest of the method keeps working with this one.
			final Playlist playlist = Radio93459.this.playlist;
			final AudioListAdapter adapter;
			if (audioService != null) {
				// When the service is paused on this same list, the elapsed-time blink restarts,
				// since onStop stopped it while the screen was away.
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Three cases: a service with no list or an empty one receives this list; a service
			// already on an equal list keeps its instance, which this activity and the adapter
			// then adopt so indexes and state match; a service on another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Adopting the service's instance means later index changes made here, such as
					// playlist.previous(), act on the same object the service plays from.
					Radio93459.this.playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track requested through the launch intent wins over the generic auto-play of
				// track 0. Both flags are cleared after use, so a later reconnect does not start
				// playback again. As in the list refresh, playback starts only when the service
				// is stopped, or paused on another list.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same list gives false, so reopening the
				// screen does not restart from track 0, while one paused on another list gives
				// true and playback switches here.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					// Start playback
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start playback
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Same binder pattern as the playback connection, but for the cache service.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Both calls run on every connect, and onStart binds again each time the activity
			// becomes visible, so they repeat on each return to the screen.
			audioCacheService.selectFile(FILENAME_AUDIO_CACHE);
			audioCacheService.mergeAndDelete("Radio93459_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the loader along with the flag, so nothing holds it once the cache service is
			// gone.
			dataLoader = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One toast is created lazily in showToast and reused, so quick repeated presses replace its
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop, which makes its background loop stop between items.
	 */
	private Radio93459.CacheSyncTask cacheSyncTask;
	private final Handler mainHandler = new Handler();
	/**
	 * True only for a fresh launch not coming from a notification; cleared by whichever of
	 * onServiceConnected and setupRecyclerView first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * A track index requested by the launch intent, or -1; like autoPlayPending it is consumed
	 * once, by the same two methods.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick shows the view when blinkVisible is true and hides it otherwise, then
			// flips the flag, so two ticks make one on-off cycle; every place that stops the timer
			// also forces the view visible, since it may stop mid-cycle while hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the position display every second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// With a seek bar present, both bar and time text update and the method returns; a
			// position of -1 means the service has none yet and shows 0:00. The runnable posts
			// itself again one second later only while the service reports playing, so the chain
			// ends on its own at pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio93459.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
					return;
				}
				// Without a seek bar only the time text updates, and the next tick is posted on
				// the time view instead of on the bar.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio93459.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved across recreation and applied by a posted
	 * scrollTo in onPrepareDialog; reset to 0 for each new info result.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and saved
	 * under GETTING_TRACK_INFO so a recreated activity knows a fetch was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy, and
	 * nulled once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Declared volatile, so a value written by the metadata listener on any thread is seen by
	 * later reads in isNewTrackInfo.
	 */
	volatile String lastTrackInfoHtml;

	// Menu
	private MenuItem refreshMenuItem;

	// Recycler view
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
	 * setupRecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	// Receivers
	private Radio93459.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both receivers are created and registered in onStart only while null and are unregistered
	 * and nulled in onStop, so each is registered at most once per visible period.
	 */
	private Radio93459.PlaylistManagerReceiver playlistManagerReceiver;
	// Filenames
	private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";

	// Playlist
	private boolean playlistExpandable;

	// State saving
	private static final String STARTPROGRESSPENDING = "StartProgressWhenActionReady";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the strings only need
	 * to match between those two methods.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_TRACK_INFO_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Other state
	private boolean blinkVisible = false;
	/**
	 * True when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it, and showRefreshMenuItem clears it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set just before a configuration change retains state and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * The display rotation recorded in onCreate, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Audio content data
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession dataLoader;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onItemClick(int position) {
		// Adapters report -1 for a row that is no longer bound, so negative positions are dropped
		// before they reach playTrackAt.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		// Analytics
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid row leaves the menu empty, so no action can later be chosen with a position
		// outside the playlist.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the row has an item; its item ID is the row
			// position, which onContextItemSelected reads back.
			menu.add(MENU_CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on a device with a phone radio, matching the check setAsSound
		// repeats before it acts.
		if ((ringtoneEnabled) && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio93459_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The answer comes from the shared static checker, asked with the given style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user returns here from the system write-settings screen opened by
		// requestWriteSettingsPermission; if the permission is now granted, the stored request
		// moves on to the storage permission step, otherwise the pending pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must still be set, since cancelling the earlier dialog resets them
				// to -1.
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					applyWithStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play hands this list to the service on every press and then starts it at the list's
		// current index, or 0 with no list; with no bound service nothing happens.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// The action strings come from the service itself, and the intent targets the
				// service's own class, so this works with the running service rather than naming
				// it here.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentTrack);
				// Player type 3 is the value this screen sets everywhere it talks to the service.
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop send only the action; the service decides what they do with its
				// current track.
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
				return;
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track; otherwise
			// only the local current index moves and the list redraws to mark it, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it plays this list, otherwise the
			// local index advances as a manual step.
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes, starting from the saved mode that getPlaylistMode
			// returns, and shows a toast naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio93459.this.getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio93459.this.getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the current
			// mode counts as OFF, so the first press picks ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio93459.this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio93459.this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, Radio93459.this.getString(R.string.repeat_is_off));
					break;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the row position set in onCreateContextMenu; -1 marks an item that did
		// not come from that menu and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Every case that breaks rather than returns still reaches the final return true, so only
		// the default branch and position -1 fall through to the superclass.
		Intent intent;
		switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in order: write access to system settings
					// first, then external storage; when the first is missing, the request waits
					// for the settings screen.
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					String shareText = null;
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text names the chosen row, not the track the service is
							// playing; the menu bar share uses the playing track instead.
							shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;

			case MENU_CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						// Only the item is stored here; showing the progress dialog runs
						// onPrepareDialog, which starts the actual fetch.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Download the track and play it once downloaded
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent below gets a fresh request code from
						// RequestCodes.next(), so it is not matched with and reused for an earlier
						// PendingIntent built from a similar intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The intent is fired later by the cache service once the download ends;
						// it carries what AudioService needs to rebuild this list and start this
						// row without the activity, including the playlist ID, the manager's
						// preference prefix and a nested PendingIntent that loads the saved
						// playlist JSON.
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93459_PlaylistManager.getPrefsKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio93459_PlaylistManager.createLoadIntent(this, "Radio93459_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same URI, autoplay flag and PendingIntent starts it.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						// Analytics
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Download the track
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same direct-call-or-intent split as above, with autoplay off and no
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			// Cancel the download
			case 13:
				// Cancelling needs the bound service; there is no intent fallback here, so without
				// it the case just breaks.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Play the track
			case 14:
			case 15:
				// Both play entries share this path, which also updates the list's current index.
				playTrackAt(position);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause the current track
			case 16:
				// Pausing is only done when this row is the service's current track on this very
				// list; any other row does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Player type and auto-play are reset before each command so a later state
					// change does not advance on its own.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// Stop the current track
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// Reset the cached state of the track, stopping it first when it is playing
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// When the row is the playing track, playback stops first and its progress
					// resets to 0; any other row only has its progress reset, and only when the
					// cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// Progress is keyed by the row's URL, the same key the cache service uses
						// for its items.
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Delete the downloaded file
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// A bound service deletes directly; otherwise a DELETE intent carries
							// the URI to it.
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver below is registered with this local manager, so only broadcasts sent
		// inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93459_activity_title);

		// The control bar is a ViewStub that becomes the radio controls layout; with NO_ID the
		// inflated root keeps the ID from its own layout rather than taking the stub's.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The button fields start null, so these lookups run once here; the null checks allow a
		// layout without one of the buttons.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when still -1, so a value set before onCreate is kept.
		if (themeColor == -1) {
			themeColor = ThemeColors.getAccentColor(this);
		}
		// Flags gathered from saved state and intent: [0] the info dialog was showing, [1] an info
		// fetch was running, [2] the launch came from a notification; they pick the cache age and
		// whether auto-play is armed.
		final boolean[] bools = new boolean[4];
		if (savedInstanceState != null) {
			showingTrackInfo = bools[0] = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastTrackInfoHtml = savedInstanceState.getString(LAST_TRACK_INFO_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			bools[1] = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the track title text last shown, so it survives rotation before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(STARTPROGRESSPENDING);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh launch; a recreated activity gets -1, so a rotation does not
			// replay the requested track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			bools[2] = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !bools[2]);

		// When the manager is idle, a list that is not expandable is built at once from the
		// resource arrays; an expandable one is requested from the saved JSON, with a maximum age
		// of one day, or 0 when an info dialog was showing or loading.
		if (!Radio93459_PlaylistManager.isLoadingOrExpanding(Radio93459.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93459_track_types, R.array.Radio93459_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93459/radio_playlist_461289_504518_93459";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio93459_track_files,
						R.array.Radio93459_track_titles, R.array.Radio93459_track_descriptions,
						R.array.Radio93459_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				setupRecyclerView();
			} else {
				needRefreshAction = true;
				// For a fresh launch the age passed is DAY_IN_MILLIS, 86,400,000 ms; the result
				// comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistFromCache((bools[0] || bools[1]) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
		} else {
			// With the manager busy, no request is sent; the expandable flag is worked out again
			// only on a fresh launch, since saved state already holds it, and a running expansion
			// starts the refresh spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93459_track_types, R.array.Radio93459_track_files);
			}
			if (Radio93459_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create the ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the foreground from the toolbar theme, until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one and onPrepareDialog runs a new fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog fills it each time
				// the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag, so onPrepareDialog and a
								// saved state no longer treat the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem menuItem;
		int actions = MenuItem.SHOW_AS_ACTION_ALWAYS;

		// With sharing hidden, the item is removed; otherwise it is pinned to the toolbar with its
		// icon.
		if (!shareMenuVisible) {
			menu.removeItem(R.id.share);
		} else {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(actions);
				if (menuItem != null) {
					menuItem.setShowAsAction(actions);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The refresh item stays only for expandable lists; if a spinner was requested before the
		// menu existed, it starts now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false, such as the two shuffle entries, are also passed to the
		// superclass after their own action runs.
		boolean handled = false;
		Intent shareIntent;
		String eventName, activityName;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlayingText = "";
				// The text prefers the service's now-playing text, skipping the no-track
				// placeholder; for a live stream the stream URI is appended after a space.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText = nowPlayingText + " ";
							}
							nowPlayingText = nowPlayingText + audioItem.uri;
						}
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}
				// With nothing found, the text names the theme color, so a share never goes out
				// empty.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt by
				// expansion.
				savePlaybackState();
				expandPlaylist();
				handled = true;

				// Analytics
				eventName = getEventName();
				activityName = getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;

		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause means the list position is kept even if the process is ended while
		// in the background.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each field is shown with its heading and separator when non-empty and all three
				// are hidden otherwise; a missing title shows a placeholder instead.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistSeparator != null) {
								artistSeparator.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistSeparator != null) {
								artistSeparator.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumSeparator = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumSeparator != null) {
								albumSeparator.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumSeparator != null) {
								albumSeparator.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearSeparator = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearSeparator != null) {
								yearSeparator.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearSeparator != null) {
								yearSeparator.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastSeparator != null) {
								shoutcastSeparator.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastSeparator != null) {
								shoutcastSeparator.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionSeparator != null) {
								descriptionSeparator.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the dialog lays out its
								// text, since scrolling before layout would have no height to
								// scroll into.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionSeparator != null) {
								descriptionSeparator.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null) {
					final AudioItem audioItem = trackInfoItem;
					// A live stream fetches its metadata only when isNewTrackInfo says so;
					// otherwise the dialog shows at once with empty metadata.
					if (audioItem.type.isLiveStream()) {
						if (isNewTrackInfo(audioItem.uri)) {
							trackInfoItem = audioItem;
							StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {

								@Override
								public void onMetadataLoaded(final ShoutcastInfo shoutcastInfo, final String badHtml) {
									if (badHtml != null) {
										// The listener keeps the HTML it was given, which
										// isNewTrackInfo compares against later.
										lastTrackInfoHtml = badHtml;
									}
									showTrackInfo(audioItem, shoutcastInfo);
								}
							});
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfoLoaded(final AudioItem tags) {
								// No tags read: the fields are left empty.
								final String title = (tags != null) ? tags.title : null;
								final String album = (tags != null) ? tags.album : null;
								final String artist = (tags != null) ? tags.artist : null;
								final String year = (tags != null) ? tags.year : null;
								trackInfoTask = null;
								trackInfoItem = null;
								// The progress dialog is removed before the info dialog is shown,
								// so the two are never up together.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								AssetFileDescriptor afd;
								String assetPath, folder;
								String uri = audioItem.uri;
								// An asset path is prefixed with the playlist folder when one is
								// set, so folder music and URI song.mp3 open music/song.mp3.
								folder = (playlist != null) ? playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									assetPath = uri;
								} else {
									assetPath = folder + "/" + uri;
								}
								afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// empty metadata, posted through the main handler.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// With no item there is nothing to fetch; removing the dialog and the toast
					// are posted so they run after this prepare call returns.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio93459.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				// A grant continues with the same row and the sound type matching the request
				// code; a refusal does nothing, and the pending pair is cleared in both cases.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to the screen, an expandable list checks the manager's status: an expanded
		// one is expanded again, a saved one reloaded with the one-day age limit.
		if (playlistExpandable) {
			PlaylistStatus status;
			AdManager.refresh();
			status = Radio93459_PlaylistManager.readStatus(Radio93459.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change as in progress before the superclass retains its state.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read live from the open dialog, so the saved value reflects where
		// the user left it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESC, trackInfoDescription);

		outState.putBoolean(STARTPROGRESSPENDING, startProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// The track title is saved so onCreate can restore it before the service reconnects.
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with a START action and player type 3, and only when no
		// bind is bound or under way; the cache service is bound on each start.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// The service's state, now-playing text, position, track and error broadcasts all arrive
		// in AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio93459.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist load, save, expand and error results from the manager arrive in
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The UI is refreshed now from whatever service reference is still held, and again when
		// the new bind connects.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written back to its JSON file on leaving, unless the manager is
		// already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio93459_PlaylistManager.isSavingOrExpanding(Radio93459.this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(this.cacheConnection);
		this.cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The updates restart through refreshPlaybackUi in onStart, and a paused blink in
		// onServiceConnected after the next bind.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached views are dropped so the next refresh looks them up again and re-sets the
		// title.
		trackTitleView = null;
		seekBar = null;

		// Any running refresh spinner is stopped, since the manager's result broadcast can no
		// longer reach the unregistered receiver.
		showRefreshMenuItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
		// -1 means no toolbar color was found, so the control bar keeps its background and only
		// the foreground colors are updated.
		if (toolbarColor != -1) {
			Radio93459.this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(Radio93459.this.toolbarColor);
			}
		}
		Radio93459.this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int foregroundColor) {
		int toolbarTheme;
		// -1 means no color was given; the foreground then comes from the toolbar theme's primary
		// color if the theme attribute resolves, and otherwise stays as it was.
		if (foregroundColor == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				this.foregroundColor = foregroundColor;
			}
		} else {
			this.foregroundColor = foregroundColor;
		}
		secondaryColor = this.foregroundColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.foregroundColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color; the title and time text take the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.foregroundColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.foregroundColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93459_PlaylistManager.class);
		// The base playlist with its path, modes and owner is handed to the manager through a
		// static setter before the EXPAND intent starts, since the intent carries only resource
		// IDs and the file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93459/radio_playlist_461289_504518_93459";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93459_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93459_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93459_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93459_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93459_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93459_playlist.json");
		// Asks the manager to save the expanded list to the JSON file as well; the result arrives
		// as PLAYLIST_EXPANDED, which also stops the spinner.
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Any value other than the three RingtoneManager types is rejected with an
				// exception.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	private static String getEventName() {
		// Always yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		String uriString = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum, hasArtist, hasYear;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// The title is followed by whichever of album, artist and year exist, in that
				// order, comma-separated in brackets: title Song with album A and year 1999 gives
				// Song (A, 1999), and with none of them just Song.
				if (hasAlbum || hasArtist || hasYear) {
					uriString = title + " (";
					if (hasAlbum) {
						uriString = uriString + album;
						if (hasArtist) {
							uriString = uriString + ", " + artist;
						}
						if (hasYear) {
							uriString = uriString + ", " + year;
						}
					} else if (hasArtist) {
						uriString = uriString + artist;
						if (hasYear) {
							uriString = uriString + ", " + year;
						}
					} else if (hasYear) {
						uriString = uriString + year;
					}
					uriString = uriString + ")";
				} else {
					uriString = title;
				}
				// A live stream also gets its URI after a space, so the shared text carries a link
				// to the stream.
				if (audioItem.type.isLiveStream()) {
					if (uriString.length() > 0) {
						uriString = uriString + " ";
					}
					uriString = uriString + audioItem.uri;
				}
			} else {
				// With no title, the URI alone is used, and with no URI either the text is empty
				// before formatting.
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					uriString = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string.
		return this.getString(R.string.listening_to, uriString);
	}

	private void setupRecyclerView() {
		if (recyclerView == null) {
			return;
		}
		AudioListAdapter adapter;
		// The adapter is created once, with this activity as click and context-menu listener;
		// later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93459);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackState, or the top if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Same auto-play rules as onServiceConnected: whichever of the two first has both a list
		// and a service consumes the request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file, separate from getPreferences, holding the shuffle and repeat
		// mode names.
		return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	private boolean isCachedFile(String filename) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode comes first; with none saved the fallbacks below run.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// Enum.valueOf throws if the stored name is not a ShuffleMode constant.
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			// With no saved mode, the list's mode comes first, then the service's, then
			// SEQUENTIAL.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isNewTrackInfo(String url) {
		// A null URL gives false; any other URL gives true unless it equals the stored
		// lastTrackInfoHtml.
		return (url == null ? false : !url.equals(lastTrackInfoHtml));
	}

	private void loadPlaylistFromCache(long expiryMilliseconds) {
		String filename = "Radio93459_playlist.json";
		Intent intent = new Intent("com.pridetia.britishradio.Radio93459.PlaylistManager.action.LOAD", null, this, Radio93459_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; not loaded
		// leads to an expansion.
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, for example on an empty list, stores 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93459.PlaylistManager.action.SAVE", null, this, Radio93459_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93459_playlist.json");
		// The list is handed over through the manager's static setter before SAVE starts, since
		// the intent carries only the file name.
		Radio93459_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's and is not the same as the
				// new list either, the method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item there equals the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item and then by URI.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// For example, a service on index 4 whose item is still current keeps 4; if
					// that item now sits at 7 in the new list, the new list's index becomes 7.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state, so the adapter shows the same
				// playing or paused row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			// Both the activity's list and the service's list get the mode, so the change applies
			// at once whichever is playing.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is saved by name, the form getPlaylistMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			// Repeat is set through the service method but through the field on the local list,
			// and saved under its own key.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone option is not
		// hidden on that account.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service and a list equal to the service's current one; most
		// playback UI updates are gated on it.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The single toast is created on first use with empty text and then reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyWithStoragePermission(int soundType, int position) {
		// The pair is stored before any prompt, because the answer arrives later in
		// onRequestPermissionsResult, which reads it.
		pendingPermissionRequest = soundType;
		pendingPermissionType = position;

		// Check permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog explains the need first, and only
			// its OK button sends the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93459.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// The sound request code is used as the permission request code, which is how the
				// result is matched to a sound type.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		} else {
			// With storage already granted, the sound is set at once and the pending pair is
			// cleared.
			switch (pendingPermissionRequest) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	private void setAsSound(int position, int soundType) {
		// External storage must be mounted, since the sound file is written there.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				// A live stream has no fixed file, so it cannot be set as a sound.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone needs a phone radio; notification and alarm sounds do not.
				if (!hasTelephony()) {
					if (soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// The item, its folder and the sound type go to SetRingtoneService, whose outcome
				// is broadcast as RINGTONE_SET or ERROR.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void requestWriteSettingsPermission(int soundType, int position) {
		pendingPermissionRequest = soundType;
		pendingPermissionType = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen that grants this package write access to system
						// settings; the answer comes back in onActivityResult under
						// REQUEST_WRITE_SETTINGS.
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(i, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the button value it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okButtonListener)
				.setNegativeButton(android.R.string.cancel, okButtonListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Write access to system settings is a runtime grant only from API 23; earlier versions
		// always return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		// The task references are cleared at once, while the dialog work is posted to the handler
		// created on the activity's thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText = "";
					// With real metadata, the title gains the stream's song title after a blank
					// line, and a status block lists online state, listeners, peak, maximum and
					// bitrate, one per line.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + eol + eol + shoutcastInfo.getSongTitle() : audioItem.title);
						shoutcastText =
								getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
										getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so fields from an earlier file-based
					// lookup do not appear in a stream's info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(audioItem.uri);
				}
			});
		}
	}

	private void updateRefreshMenuItem() {
		boolean enabled = true;
		// If the menu item exists, its action view is expanded and nothing is left pending;
		// otherwise the request is kept in startProgressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			enabled = false;
		}
		startProgressPending = enabled;
	}

	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			// Stops the spinner if the item exists and clears any pending request.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private void refreshPlaybackUi() {
		int position;
		// Only a service playing this list changes the controls; otherwise they keep what they
		// show.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when the view has been dropped, which onStop and
				// playTrackAt do, so a newer title from a broadcast is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// A pending update is removed first, so only one chain of updates runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so it can be saved and
		// compared with the no-track text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlay, showPause;

		// Play hides and pause shows only while the service plays this list; in every other case
		// play shows and pause hides.
		showPlay = (isPlaying && isPlayingThisPlaylist());
		showPause = showPlay;

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPlay) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The list index is set first, so the adapter marks the row even if no service is
			// bound yet.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}
		// Playback starts only when the adapter has an item at the index and a service reference
		// is held.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the title view makes refreshPlaybackUi set the new track's title.
			trackTitleView = null;
			// If the service is not bound, it is bound with the same play intent, and
			// onServiceConnected refreshes the UI; otherwise the refresh happens now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no list or is
				// on the old list, which decides whether the service is moved to the new one.
				boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist savedPlaylist = Radio93459_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					// The loaded list replaces the old one with repeat OFF and the saved shuffle
					// mode, is synced with the service, bound to the adapter and written back to
					// its file.
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					savePlaylist();

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						// A service paused on this list restarts the elapsed-time blink.
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list means the manager expands one from the resource arrays, with the
				// result arriving as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist savedPlaylist = Radio93459_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not an expanded list was available.
				showRefreshMenuItem();
			} else if ("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusText != null) {
					// Enum.valueOf throws if the status name is not a PlaylistStatus constant;
					// only an expansion error changes the UI, by stopping the spinner.
					status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							showRefreshMenuItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread to bring each track's cache record in line with the files on disk
	 * and with what the service is playing; host must be set before execute, and a true result
	 * makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio93459 host;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist;
			playlist = host.playlist;
			AudioItem audioItem;
			AudioItem currentItem;
			CacheItem cacheItem;
			AudioCacheService audioCacheService;
			boolean downloadQueued, autoDownload, playlistSame, cacheSame;
			boolean updated = false;
			String uri;

			if (playlist != null && host.audioCacheService != null) {

				// Both settings are read once per run, so a change made during the loop takes
				// effect on the next run.
				downloadQueued = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();

				audioCacheService = host.audioCacheService;

				if (host.audioService != null) {
					playlistSame = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service plays another list, the empty item is compared instead, so
					// no row counts as the playing track.
					currentItem = playlistSame ? host.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = host.playlist.size();

					// The loop checks isCancelled before each item, so cancelling in onStop ends
					// it between items.
					for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
						audioItem = host.playlist.getItem(index);

						if (audioItem != null) {
							uri = audioItem.uri;
							cacheSame = audioItem.isSameAs(currentItem);

							if (audioCacheService.hasItem(uri)) {
								cacheItem = audioCacheService.getItem(uri);
								CacheItem.CacheState state;

								// A record marked cached loses the mark unless caching is on and
								// its file exists; a downloaded record without the mark gains it
								// when both hold, and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(downloadQueued && host.isCachedFile(uri))) {
										audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (downloadQueued && host.isCachedFile(uri)) {
											audioCacheService.setItemFlag(uri, true);
										} else {
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								state = cacheItem.state;

								// A queued record starts downloading when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (!playlistSame || !cacheSame) {
									// A record left as playing or streaming for a track that is no
									// longer the service's current one is marked STOPPED.
									if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current track is marked streaming or playing while it
							// plays, and paused while paused.
							if (playlistSame && cacheSame) {
								if (host.audioService.isPlaying()) {
									CacheItem.CacheState state = (host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									audioCacheService.setItemStatus(uri, state);
									updated = true;
								} else if (host.audioService.isPaused()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags and downloaded states are checked,
					// since no row can be the playing one.
					int playlistSize = host.playlist.size();

					for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
						audioItem = host.playlist.getItem(index);

						if (audioItem != null) {
							uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.cached) {
									if (!(downloadQueued && host.isCachedFile(uri))) {
										audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (downloadQueued && host.isCachedFile(uri)) {
											audioCacheService.setItemFlag(uri, true);
										} else {
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}

			} else if (host.playlist != null) {
				audioCacheService = host.audioCacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean)result;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && updated) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback does not change this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState playbackState;
				String playbackStateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state name is not an AudioService.PlaybackState
				// constant.
				playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Playing:
						refreshPlaybackUi();
						// Playing and preparing both show pause and stop the blink; preparing also
						// resets the position to 0:00 and shows the new title.
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Paused:
						// Paused shows play and starts the blink on the elapsed time.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// Stopped resets bar and time, shows play, stops the blink and clears the
						// title unless it is already the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
				}
				// Every state change redraws the list so row icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				int currentTime;
				if (seekBar != null) {
					// The bar and the time text take the same position value, which TimeFormatter
					// turns into text.
					currentTime = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					currentTime = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; while stopped, other text is blanked
				// unless the shown title is the no-track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				// An error message replaces the title text.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is read, but neither outcome changes the screen.
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
