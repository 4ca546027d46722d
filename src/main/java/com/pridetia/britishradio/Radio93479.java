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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Radio93479 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

//COMMON

	// Controls flag
	private static boolean controlsEnabled = true;

	// Theme checker
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Menu color
	int accentColor = -1;
	
	// Handle to the local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Handle to the audio service
	private AudioService audioService;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Requested permission
	private int pendingStorageMode = -1;
	private int pendingStorageTrack = -1;

	// Requested player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toast used for messaging
	private Toast toast = null;

	// Color of the theme to set for the controls
	private int themeColor = 0xdfffffff;
	private int themeColorDark = 0xdfffffff;

	// Flag to indicate whether we are bound to the audio service
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Whether to start playing automatically
	private boolean autoPlayOnStart;

	// The list view
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// Intent request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permissions request codes
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	// Dialog types
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// Permission flags
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Share menu visibility
	private boolean shareMenuVisible = true;

	// Are we blinking the time?
	private boolean blinkVisible = false;
	
	// Handler
	private final Handler handler = new Handler();
	
	// Screen rotation at creation
	private int initialRotation = -1;
	
	// Toolbar background color
	private int toolbarColor;
	
	// Auto play track
	private int autoPlayTrack = -1;

//RECYCLER_LIST

	// Saved status message
	private String statusText;

	// Now playing UI controls
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

//TRACK_INFO

	// Description, shoutcast info and lyrics
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Current scroll position
	int trackInfoScrollY;

	// Item currently being analyzed
	AudioItem pendingTrackItem;
	
	// The track info view
	private View trackInfoView;
	
	// Track info task
	TrackInfoTask trackLookupTask;

	// Bad text markup
	volatile String lastBadHtml;

	// The currently showing track info
	boolean showingTrackInfo;

//PLAYLIST_MANAGER

	// Flag to indicate whether we can expand the playlist
	private boolean playlistExpandable;
	
	// Flag to indicate whether the configuration is changing
	private boolean configChanging;

	// The MenuItem that is used as refresh
	private MenuItem refreshMenuItem;

	// Do we need a refresh menu item?
	private boolean needRefreshAction;

	// Do we need to refresh
	private boolean refreshAnimating;

//PLAYLIST

	// The list of tracks
	private Playlist playlist;

	// The playlist loader object
	private CacheSession playlistLoader;

//AUDIO_SERVICE

	// Audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// Task to synchronize the playlist information with the cache information
	private CacheSyncTask cacheSyncTask;

	// Services

	/**
	* Sets up the connection to the audio service.
	*/
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the audio service
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Update the audio service playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A missing or empty service list has nothing worth keeping, so ours is handed
				// over. A non-empty list is adopted only when it is the same list.
				if (serviceList != null && serviceList.size() != 0) {
					// Use the service's playlist if it is the same list
					if (playlist.isSameAs(serviceList)) {
						// Set the playlist and update the adapter
						playlist = serviceList;
						// Player type 3 marks the service as driven by this radio player. The same
						// value goes into every play intent sent from here.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// Update the service with our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// See if we need to update the service to auto play. As in the list refresh, auto
				// play starts only when the service is stopped, or paused on a different list.
				boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() ||
					audioService.isPaused() && !fromSamePlaylist;
				if (autoPlayTrack >= 0) {
					// Yes, do the auto play and clear our state
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					// Yes, do the auto play
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Called when the connection with the service is disconnected
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	* Sets up the connection to the audio cache service.
	*/
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the audio cache service
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// Set the cache file
			audioCacheService.selectFile("audio_cache.dat");

			// Merge and delete this player's cache file
			audioCacheService.mergeAndDelete("Radio93479_cache.dat");
		}

		// Called when the connection with the service is disconnected
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Without the cache service the loader cannot be used, so it is dropped together with
			// the binding.
			playlistLoader = null;
		}
	};

	// Blink timer

	/**
	* The blink timer, which toggles the visibility of the current time.
	*/
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// See if we have the current time view
			if (currentTimeView != null) {
				// Yes, see if we are flagged to show this update
				if (blinkVisible) {
					// Show the text
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					// Hide the text
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flip the visibility flag
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress handler

	/**
	* Task to update the current time in the player.
	*/
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Are we connected to the audio service?
			if (audioService != null) {
				// See if we have a seek bar
				if (seekBar != null) {
					// Display the current time progress
					int time = audioService.getPosition();
					// A position of -1 means the service has no position, so the label falls back
					// to "0:00".
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}

					// See if we are playing
					if (audioService.isPlaying()) {
						// The update is rescheduled only while playing, so the loop ends by itself
						// once playback pauses or stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Display the current time progress
				int time = audioService.getPosition();
				if (time != -1) {
					setCurrentTimeText(TimeFormatter.format(time));
				}
				else {
					setCurrentTimeText("0:00");
				}

				// See if we are playing
				if (audioService.isPlaying()) {
					// This branch is reached only when there is no seek bar. currentTimeView is
					// set by setCurrentTimeText just above if the layout has it.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Dialogs

	/**
	* Displays the track info.
	*/
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final AudioItem tags) {
		// All done
		trackLookupTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Do this on the UI thread
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog
					removeDialog(DIALOG_PROGRESS);

					// Apply the track info to member variables
					applyTrackInfo(item, info);

					// A file's tags fill the artist, album and year that applyTrackInfo blanks
					if (tags != null) {
						trackInfoArtist = tags.artist;
						trackInfoAlbum = tags.album;
						trackInfoYear = tags.year;
					}

					// Start at the top
					trackInfoScrollY = 0;

					// We are showing the dialog
					showingTrackInfo = true;

					// Show the info
					showDialog(DIALOG_TRACK_INFO);

					// Called only for its result, which is discarded.
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	* Shows a confirmation dialog.
	*/
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Helper functions

	/**
	* Helper function to get the shuffle option value.
	*/
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Start from the saved mode, if any
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		// See if the mode is null
		if (shuffleMode == null) {
			// See if we have a playlist
			if (playlist != null) {
				// Get the shuffle mode from the playlist
				return playlist.shuffleMode;
			}

			// See if we have a service
			if (audioService != null) {
				// Get the shuffle mode from the service
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// Common functions

	/**
	* Gets the shared preferences for this player.
	*/
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	* Returns the name of this activity type for analytics.
	*/
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	* Returns the name of this activity for analytics.
	*/
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93479_activity_title);
	}

	/**
	* Declares whether this activity handles the custom window color.
	*/
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	* Returns the class names of the parent activities.
	*/
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	* Sets the content view for this activity.
	*/
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	* Declares if this is a detail activity.
	*/
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	* Announces whether this activity has a parent.
	*/
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	* Returns if this activity implements the drawer toolbar.
	*/
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	* Handle the results of the other activity's execution.
	*/
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// See if it is the write settings permission
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Resuming the request needs both the request type and the track position. Either
				// one at -1 means nothing is pending.
				if (pendingStorageMode != -1 && pendingStorageTrack != -1) {
					// Check for storage permission
					ensureStoragePermission(pendingStorageMode, pendingStorageTrack);
				}
			}
			else {
				// When the write settings permission was refused, the pending ringtone request is
				// dropped.
				pendingStorageMode = -1;
				pendingStorageTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	* Handles the back button press.
	*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	* Called when one of the button controls is clicked.
	*/
	@Override
	public void onClick(final View v) {
		// Validate
		if (v != null) {
			// See which view was clicked
			switch (v.getId()) {
				case R.id.play:
					// Check for the audio service
					if (audioService != null) {
						// Set the playlist and the player type
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						// Start the service to play the current track
						Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
						intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					// Check for the audio service
					if (audioService != null) {
						// Start the service to pause
						startService(
							new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				case R.id.stop:
					// Check for the audio service
					if (audioService != null) {
						// Start the service to stop
						startService(
							new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				case R.id.prev:
					// See if we are playing this list
					if (isPlayingThisPlaylist()) {
						// Start the service to play the previous track
						startService(
							new Intent(
								audioService.getPrevAction(),
								null,
								this,
								audioService.getClass()));
					}
					else {
						// See if we have a playlist
						if (playlist != null) {
							// Go back in the list
							playlist.previous();

							// Notify the adapter
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// Report the error
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					// See if we are playing this list
					if (isPlayingThisPlaylist()) {
						// Start the service to play the next track
						startService(
							new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass()));
					}
					else {
						// See if we have a playlist
						if (playlist != null) {
							// Go forward in the list
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							// Notify the adapter
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// Report the error
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// See if shuffle is off
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						// Set shuffle on
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						// Set shuffle off
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Progress from the repeat mode to the next repeat mode
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							// Set repeat one
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// Set repeat all
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// Set repeat off
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	* Called when a context menu item is selected.
	*/
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Get the selected menu item ID
		int itemId = item.getItemId();
		// An id of -1 marks items that this activity did not add.
		if (itemId == -1) {
			// The user clicked on a context menu item we did not add
			return super.onContextItemSelected(item);
		}

		// Find out which type of item this is
		switch (item.getGroupId()) {
			// Group ids match the numbers passed to menu.add in onCreateTrackContextMenu. The item
			// id carries the playlist position.
			case 1:// RINGTONE
				// See if this is allowed
				if (ringtoneAllowed) {
					// Check whether we can write
					if (canWriteSettings()) {
						// Check for storage permission
						ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, itemId);
					}
					else {
						// Request write settings permission
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case 2:// NOTIFICATION
				// See if this is allowed
				if (notificationAllowed) {
					// Check whether we can write
					if (canWriteSettings()) {
						// Check for storage permission
						ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
					else {
						// Request write settings permission
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case 3:// ALARM
				// See if this is allowed
				if (alarmAllowed) {
					// Check whether we can write
					if (canWriteSettings()) {
						// Check for storage permission
						ensureStoragePermission(ALARM_PERMISSION_REQUEST, itemId);
					}
					else {
						// Request write settings permission
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case 4:// SHARE
				// See if this is allowed
				if (shareAllowed) {
					// Get the selected item
					Intent intent = null;
					if (playlist != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Get the message
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								// Use the default
								message = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
							}

							// Create the intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							// Report the error
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						// Report the error
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					// See if we can display the message
					if (intent != null) {
						// Display the Android share message dialog
						startActivity(intent);
					}
				}
				break;
			case 6:// VIEW_TRACK_INFO
				// See if we have a playlist
				if (playlist != null) {
					// Get the selected item
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// Look up the track info while showing the progress dialog
						pendingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 11:// CACHE_ITEM
				// See if we have a playlist
				if (playlist != null) {
					// Get the selected item
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Check whether the item can be cached
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Separate request codes keep the two PendingIntents apart. The system
							// matches PendingIntents without comparing extras, so a shared code
							// would reuse one intent.
							int requestCode = RequestCodes.next();

							// Create a pending intent to begin playback if the download is successful
							Intent playIntent = new Intent(
								"com.pridetia.britishradio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93479_PlaylistManager.getActionPrefix());
							if (audioItem.title != null && !audioItem.title.isEmpty()) {
								playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", audioItem.title);
							}

							// Create a load intent
							Intent loadIntent = Radio93479_PlaylistManager.createLoadIntent(
								this,
								"Radio93479_playlist.json");

							// Add a pending intent to reload the playlist
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0));
							PendingIntent intent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
							if (intent != null) {
								// See if we have a service
								if (audioCacheService != null) {
									// Use the service to start the download
									audioCacheService.startDownload(audioItem.uri, false, true, intent);
								}
								else {
									// Build the download intent
									Intent downloadIntent = new Intent(
										"com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", intent);

									// Start the service to download the item
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								// The pending intent could not be created
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:// CACHE_UNCACHE_ITEM
				// See if we have a playlist
				if (playlist != null) {
					// Get the selected item
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Check whether the item can be cached
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// See if we have a service
							if (audioCacheService != null) {
								// Use the service to cache the file
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								// Build the download intent
								Intent downloadIntent = new Intent(
									"com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

								// Start the service to download the item
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:// POST_CACHE_ITEM
				// See if we have a playlist
				if (playlist != null) {
					// See if we have a service
					if (audioCacheService != null) {
						// Get the selected item
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14: // CACHE_PLAY
			case 15: // UNCACHED_PLAY
				// Play the selected track. If we are currently playing another track, it will be stopped
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // CACHE_PAUSE
				// Check for a service
				if (audioService != null && playlist != null) {
					// See if this is the track being played
					boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (fromThisPlaylist && playlist.isCurrentIndex(itemId)) {
						// Set the player type
						audioService.playerType = 3;

						// Start the service to pause this file
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
				}
				break;

			case 17: // CACHE_STOP
				// Check for a service
				if (audioService != null && playlist != null) {
					// See if this is the track being played
					boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (fromThisPlaylist && playlist.isCurrentIndex(itemId)) {
						// Set the player type
						audioService.playerType = 3;

						// Start the service to stop this file
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
				}
				break;

			case 18: // CACHE_CLEAR_PROGRESS
				boolean updateTracks = false;
				if (audioService != null && playlist != null) {
					// See if this is the track being played
					boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (fromThisPlaylist && playlist.isCurrentIndex(itemId)) {
						// Set the player type
						audioService.playerType = 3;

						// Stop playback completely
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						// Clear the progress for the selected item
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
								playlist.getUrl(itemId),
								0);
						}
						updateTracks = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
								playlist.getUrl(itemId),
								0);
							updateTracks = true;
						}
					}
					if (updateTracks) {
						// Notify the adapter
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:// UNCACHE_ITEM
				// See if we have a playlist
				if (playlist != null) {
					// Get the selected item
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// See if we have a service
						if (audioCacheService != null) {
							// Use the service to delete the file
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							// Build the delete intent
							Intent deleteIntent = new Intent(
								"com.pridetia.britishradio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);

							// Start the service to delete the item
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	* Called when the activity is created.
	*/
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Call the base class
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Radio93479_activity_title);

		// Inflate the radio controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		// Get the list view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Set the menu color
		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		// Whether track info is being shown or looked up
		boolean trackInfoActive = false;

		// Get the state
		if (savedInstanceState != null) {
			// Restore the track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running counts as active track info, which changes the load
			// age used below.
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Restore the current scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status message
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// See if the refresh is animating
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Need a refresh action
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Can we refresh?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if the launcher is trying to get us to play a specific track
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// See if we are trying to jump to a specific track
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// See if we were started from the notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// See if this is the first launch
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// Check for the playlist manager
		if (!Radio93479_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if the list can be refreshed
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio93479_track_types,
				R.array.Radio93479_track_files);

			// See whether the playlist can be refreshed
			if (playlistExpandable) {
				// Show the refresh button
				needRefreshAction = true;

				// Use the playlist manager
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 1000L * 60L * 60L * 24L : 0);
			}
			else {
				// Create the list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93479/radio_playlist_461289_504518_93479";
				expander = expander.withResources(
					this,
					R.array.Radio93479_track_files,
					R.array.Radio93479_track_titles,
					R.array.Radio93479_track_descriptions,
					R.array.Radio93479_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Create and set the adapter
				updatePlaylistView();
			}
		}
		else {
			// Check if we are initializing this class for the first time
			if (savedInstanceState == null) {
				// Can we refresh?
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio93479_track_types,
					R.array.Radio93479_track_files);

				// Need a refresh action
				needRefreshAction = playlistExpandable;
			}

			// Are we expanding?
			if (Radio93479_PlaylistManager.isExpanding(this)) {
				// Start the progress indicator
				updateRefreshMenu();
			}
		}

		// Let the volume controls set the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the ad layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the initial rotation
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			initialRotation = defaultDisplay.getRotation();
		}

		// Update the theme colors
		applyThemeColors(-1);
	}

	/**
	* Called to create the dialogs used by the activity.
	*/
	@Override
	protected Dialog onCreateDialog(final int id) {
		// See what dialog to create
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Inflate the track info view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the dialog
				return (new AlertDialog.Builder(this))
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Flag the dialog as not showing
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// Flag the dialog as not showing
								showingTrackInfo = false;
							}
						}
					)
					.create();
			case DIALOG_PROGRESS: {
				// Create the progress dialog
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialogInterface) {
							// See if we have a task
							if (trackLookupTask != null) {
								// Cancel it
								trackLookupTask.cancel(true);
								// The dialog is removed here only when a lookup task existed.
								trackLookupTask = null;

								// Clear the item and remove the progress dialog
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});

				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	* Sets up the options menu.
	*/
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// See if we have a share menu
		if (shareMenuVisible) {
			// Get the menu item
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				// Show the menu item on the action bar
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// Set the icon
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			// Remove the share item from the menu
			menu.removeItem(R.id.share);
		}

		// Reference the refresh menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Is the refresh menu item animating?
			if (refreshAnimating) {
				// Start
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;

			// Remove the refresh menu item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	* Called when the ad view has been loaded
	*/
	@Override
	public void onDelayedAdLoad() {
		// Call the base class
		super.onDelayedAdLoad();

		// Show the ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	* Called before the activity is destroyed.
	*/
	@Override
	protected void onDestroy() {
		// See if we have a task
		if (trackLookupTask != null) {
			// Cancel it
			trackLookupTask.cancel(true);
			trackLookupTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// Call the base class
		super.onDestroy();
	}

	/**
	* Called when an item is selected on the options menu.
	*/
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;

		// See which item was selected
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the playlist state
				savePlaybackState();

				// Use the playlist manager
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Check if we have a playlist
				if (playlist != null) {
					// Change the mode
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Check if we have a playlist
				if (playlist != null) {
					// Change the mode
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Check if we have a playlist
				if (playlist != null) {
					// Change the mode
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// Change the mode
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				// Change the mode
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;

			case R.id.share:
				// Reset the flag
				handled = true;

				// Get the status text
				String statusText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, trackTitle);
					}

					// Get the current track
					AudioItem currentTrack = audioService.getCurrentItem();

					// See if its URL can be shared
					if (currentTrack != null && currentTrack.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += currentTrack.uri;
					}
				}
				else if (playlist != null) {
					// See if we have a selection
					if (playlist.getCurrentIndex() != -1) {
						statusText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// Create the message
				if (statusText.length() == 0) {
					// Not currently playing anything so use the default
					statusText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}

				// Display the Android share message dialog
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				break;

			case R.id.stop:
				// Check for the audio service
				if (audioService != null) {
					// Start the service to stop
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled) {
			// Call the base class
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	* Called when a list item is clicked.
	*/
	@Override
	public final void onItemClick(int position) {
		// See if this is an audio item
		if (position < 0) {
			// Not an audio item
			return;
		}

		// Play the selected track. If we are currently playing another track, it will be stopped
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	* Saves the current playback state when the activity is paused
	*/
	@Override
	protected void onPause() {
		// Call the base class
		super.onPause();

		// Save the playback state
		savePlaybackState();

		// Reset the configuration change flag
		configChanging = false;
	}

	/**
	* Called when a dialog is about to be shown. This is used to update the dialog before it is shown.
	*/
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		// Call the base class
		super.onPrepareDialog(id, dialog);

		// Get the text view
		TextView textView;

		// What dialog is being shown?
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Sanity check
				if (showingTrackInfo && trackInfoView != null) {
					// The title
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// The artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// No artist, do not show artist info
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// The album title
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// No album, do not show album info
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// The year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// No year, do not show year info
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// The Shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// No shoutcast, do not show shoutcast info
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// The description text
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						// No description, do not show description info
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
				// See if this is an audio item
				if (pendingTrackItem != null) {
					// See if it is a stream
					if (pendingTrackItem.type.isLiveStream()) {
						// See if it is the same as last time
						if (isNewBadHtml(pendingTrackItem.uri)) {
							// The user clicked on a new stream
							AudioItem item = pendingTrackItem;

							// Create the task
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(
								new StreamCallback(this, item));

							// Start the task
							trackLookupTask = streamMetadataTask;
							streamMetadataTask.execute(new String[] { item.uri });
						}
						else {
							// The user clicked on the last stream they clicked on
							showTrackInfo(pendingTrackItem, ShoutcastInfo.empty(), null);
						}
					}
					else {
						// The user clicked on an asset or Internet file
						AudioItem item = pendingTrackItem;

						// Create the callback
						AssetCallback callback = new AssetCallback(this, item);

						// See if this is an asset
						if (item.isAsset()) {
							// Create the asset task
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackLookupTask = assetInfoTask;

							try {
								// Look up the track info
								String filename = item.uri;
								String path = filename;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									// For example, folder "music" and file "a.mp3" give the asset
									// path "music/a.mp3".
									path = playlist.folder + "/" + filename;
								}

								// Start the task with the file descriptor
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException ex) {
								// When the asset cannot be opened, the lookup state is cleared and
								// plain track info is shown instead.
								ex.printStackTrace();

								// Clear the task
								trackLookupTask = null;
								pendingTrackItem = null;

								// Tell the user something went wrong
								if (handler != null) {
									// Do this on the UI thread
									handler.post(new AssetFailureRunnable(this, item));
								}
							}
						}
						else {
							// Create the stream info task and start it
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackLookupTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// Warn the user that we do not have an item selected
					if (handler != null) {
						handler.post(new NoTrackRunnable(this));
					}
				}
				break;
		}
	}

	/**
	* Sets up the options menu just before it is displayed.
	*/
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	* Handle the result of requesting the WRITE EXTERNAL STORAGE permission.
	*/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Find out what type of ringtone to set
		switch(requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can set the ringtone
					setRingtone(pendingStorageTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can set the notification sound
					setRingtone(pendingStorageTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can set the alarm sound
					setRingtone(pendingStorageTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending fields
		pendingStorageMode = -1;
		// The pending request is cleared whatever the outcome, so a later result cannot act on a
		// stale track.
		pendingStorageTrack = -1;
	}

	/**
	* Called after onStop() but just before onStart().
	*/
	@Override
	protected void onRestart() {
		super.onRestart();

		// See if we can refresh the playlist
		if (playlistExpandable) {
			AdManager.refresh();

			// Read the playlist manager status
			PlaylistStatus status = Radio93479_PlaylistManager.readStatus(this);

			// See if we need to reload the list
			if (status == PlaylistStatus.EXPANDED) {
				// Refresh the playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the playlist
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	* Called when restoring the activity from a previous state.
	*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call the base class
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	* Called after the activity has been started or restarted.
	*/
	@Override
	protected void onResume() {
		// Call the base class
		super.onResume();
	}

	/**
	* Called just before the app is no longer in the foreground.
	*/
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	* Allows the activity to save a non-configuration instance state.
	*/
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set the member variable
		configChanging = true;

		// Return the last non-configuration instance state
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	* Called when the app is paused or destroyed.
	*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call the base class
		super.onSaveInstanceState(outState);

		// Save the track info
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// This key must match the one read in onCreate, or the value is lost across recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the current scroll position
		if (showingTrackInfo && trackInfoView != null) {
			// Look up the scroll view
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// Yes, save the scroll position
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info text
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the playlist manager info
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	/**
	* Called when the activity is started.
	*/
	@Override
	protected void onStart() {
		// Call the base class
		super.onStart();

		// See which player type we should use
		playerType = PodcastPreferences.getPlayerType(this);

		// See if we are already bound to the service
		if (!serviceBound && !serviceBinding) {
			// Not bound, prevent double binding
			serviceBinding = true;

			// Add a connection to the audio player service
			Intent serviceIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// Register to receive audio service messages
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive set ringtone messages
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Register to receive playlist manager messages
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI
		updatePlaybackUi();
	}

	/**
	* Called when the activity is stopped.
	*/
	@Override
	protected void onStop() {
		// Call the base class
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio93479_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the sync task, if any
		if (cacheSyncTask != null) {
			// The sync task reads this activity's fields from a background thread, so it is
			// stopped before the activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			// Unbinding happens only when bound. Both flags are cleared so the next onStart binds
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(this.cacheConnection);
		this.cacheServiceBound = false;

		// Unregister from the broadcast manager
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

		// Stop the time updates and the blinking; updatePlaybackUi in onStart and
		// onServiceConnected after the next bind start them again
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		resetBlinkTimer();

		// Reset the UI fields
		trackTitleView = null;
		seekBar = null;

		// Clear the animation
		stopRefreshAnimation();
	}

	/**
	* Called when a toolbar swatch is ready.
	*/
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchAccent) {
		// Handle the swatch
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Update the music controls background
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchAccent);
	}

	// Playlist

	/**
	* Expands the playlist.
	*/
	private void expandPlaylist() {
		// Expand and save the list using a service
		Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93479.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio93479_PlaylistManager.class);

		// Set up the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93479/radio_playlist_461289_504518_93479";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Get a copy of the completed playlist
		Playlist newPlaylist = expander.build();

		// Hand the new playlist to the playlist manager for transfer to the service
		Radio93479_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// Start the service
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93479_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93479_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93479_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93479_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93479_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the progress indicator
		updateRefreshMenu();
	}

	/**
	* Adds a context menu for playlist items.
	*/
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Validate
		if (playlist != null && playlist.isValidIndex(position)) {
			// Get the audio item
			AudioItem item = playlist.getItem(position);

			// Add an item specific menu header
			if (item != null) {
				// Add the track name
				menu.setHeaderTitle(item.title);

				// Add the view track info menu item
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				// Add a generic menu header
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// See if setting the ringtone is allowed
			if (ringtoneAllowed && hasTelephony()) {
				// Add the set ringtone menu command
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// See if setting the notification sound is allowed
			if (notificationAllowed) {
				// Add the set notification sound menu command
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// See if setting the alarm sound is allowed
			if (alarmAllowed) {
				// Add the set alarm sound menu command
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// See if sharing is allowed
			if (shareAllowed) {
				// Add the share menu command
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	* Loads the playlist.
	*/
	private void loadPlaylist(final long maxAgeMillis) {
		// Load the current playlist with the service
		Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93479.PlaylistManager.action.LOAD",
			null,
			this,
			Radio93479_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93479_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	* Saves the playlist.
	*/
	private void savePlaylist() {
		// Save the list using a service
		Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93479.PlaylistManager.action.SAVE",
			null,
			this,
			Radio93479_PlaylistManager.class);

		// Hand the current playlist to the playlist manager for transfer to the service
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93479_playlist.json");
		// This uses the same static handoff as expandPlaylist. The list must be set before the
		// service is started.
		Radio93479_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service
		startService(intent);
	}

	/**
	* Starts the refresh animation, or remembers to start it once the menu item exists.
	*/
	private void updateRefreshMenu() {
		// Save the menu state
		if (refreshMenuItem != null) {
			// Start the indefinite progress indicator
			MenuItemCompat.expandActionView(refreshMenuItem);
			// refreshAnimating = true records a start that is waiting for the menu item.
			// onCreateOptionsMenu calls this again once the item exists.
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/**
	* Stops the refresh menu.
	*/
	private void stopRefreshAnimation() {
		// Stop the indefinite progress indicator
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a pending start is cancelled too.
		refreshAnimating = false;
	}

	/**
	* Called when the playlist receiver receives a broadcast.
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Figure out what the playlist manager did
			String intentAction = intent.getAction();
			if ("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Is the service playing the same playlist?
				boolean fromSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Set the repeat and shuffle modes for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the playlist over through a static field, not through the
				// broadcast extras.
				Playlist updatedPlaylist = Radio93479_PlaylistManager.getCurrentPlaylist();
				// If no playlist was handed over, the current list and the UI stay as they are.
				if (updatedPlaylist != null) {
					// Restore the playlist modes
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist
					syncPlaylist(playlist);

					// Notify the adapter
					updatePlaylistView();

					// And save the refreshed playlist
					savePlaylist();

					// Update the audio playlist if we are playing the same list
					if (fromSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the progress view
					updatePlaybackUi();
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Get a new playlist
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Is the service playing the same playlist?
				boolean fromSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Set the repeat and shuffle modes for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Radio93479_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// Restore the playlist modes
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist
					syncPlaylist(playlist);

					// Notify the adapter
					updatePlaylistView();

					// Update the audio playlist if we are playing the same list
					if (fromSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the progress indicator
				stopRefreshAnimation();
			}
			else if ("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status string names no PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the progress indicator
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	* Receives audio cache service messages.
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Audio settings

	/**
	* Sets the repeat mode.
	*/
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Set the repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Set the playlist repeat mode
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Save the repeat mode
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a Toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	* Sets the shuffle mode.
	*/
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Set the playlist shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// Get the service playlist
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		// Set the service playlist shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// Save the shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Save the mode
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a Toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Broadcast receivers

	/**
	* Called when the audio service broadcasts a message.
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String intentAction = intent.getAction();

			// Only update the UI if the service is playing this playlist
			if (!isPlayingThisPlaylist()) {
				// Broadcasts are ignored while the service plays another player's list, so this UI
				// never shows foreign tracks.
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(intentAction)) {
				// Get the new state from the audio service
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// See which state we are in
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Set the text to the current title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Change the icon to pause
						updatePlayPauseButtons(true);

						// Stop the blink timer
						resetBlinkTimer();

						// Reset the progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Reset the UI
						resetProgress();
						updatePlayPauseButtons(false);

						// Stop the blink timer
						resetBlinkTimer();

						// Clear the status text unless it is the "no track" text
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Start the progress updater
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						// Stop the blink timer
						resetBlinkTimer();
						break;

					case Paused:
						// Change the icon to play
						updatePlayPauseButtons(false);

						// Start the blink timer
						startBlink();
						break;

					default:
						break;
				}

				// Update the list
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// This message is sent when the audio service position changes
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					// Show the current time
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// This message is sent whenever the text changes
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if (message != null && message.length() != 0) {
					// Preserve the message when playback has stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				else {
					// Empty or missing text is replaced by the "no track" text.
					message = getString(R.string.no_track);
				}

				// Show the text
				setTrackTitle(message);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(intentAction)) {
				// Displays the error message
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Display the error
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	* Receives the set ringtone messages
	*/
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}// class

	/**
	* Checks whether the html differs from the last bad html.
	*/
	private boolean isNewBadHtml(String html) {
		// A null value never counts as new, and neither does one equal to the last stored value.
		return (html == null || html.equals(lastBadHtml)) ? false : true;
	}

	/**
	* Checks whether a cached file exists.
	*/
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	// Track info callbacks

	/**
	* Receives the metadata of a stream.
	*/
	private static final class StreamCallback implements StreamMetadataTask.Listener {
		private final Radio93479 activity;
		private final AudioItem item;

		StreamCallback(Radio93479 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
			if (badHtml != null) {
				activity.lastBadHtml = badHtml;
			}
			// Show the track info
			activity.showTrackInfo(item, info, null);
		}
	}

	/**
	* Receives the metadata of an asset or Internet file.
	*/
	private static final class AssetCallback implements TrackInfoTask.Listener {
		private final Radio93479 activity;
		private final AudioItem item;

		AssetCallback(Radio93479 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded(AudioItem tags) {
			// Files have no status page: the item's own title and description are shown, with
			// the tags' artist, album and year.
			activity.showTrackInfo(item, ShoutcastInfo.empty(), tags);
		}
	}

	/**
	* Shows the plain track info when an asset file could not be opened.
	*/
	private static final class AssetFailureRunnable implements Runnable {
		private final Radio93479 activity;
		private final AudioItem item;

		AssetFailureRunnable(Radio93479 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.showTrackInfo(item, ShoutcastInfo.empty(), null);
		}
	}

	/**
	* Tells the user that no track is selected.
	*/
	private static final class NoTrackRunnable implements Runnable {
		private final Radio93479 activity;

		NoTrackRunnable(Radio93479 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(
				activity,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	// Internal

	/**
	* Starts a ringtone request, asking for the storage permission if needed.
	*/
	private void ensureStoragePermission(final int ringtoneType, final int position) {
		// Save the request
		pendingStorageMode = ringtoneType;
		pendingStorageTrack = position;

		// Check for the write external storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write external storage
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// See which button was clicked
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio93479.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingStorageMode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Reset the stored fields
									pendingStorageMode = -1;
									pendingStorageTrack = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Reset the stored fields
							pendingStorageMode = -1;
							pendingStorageTrack = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				ringtoneType);
		}
		else {
			// Use the existing permission
			switch (ringtoneType) {
				// Cases 1, 2 and 3 equal RINGTONE_, NOTIFICATION_ and ALARM_PERMISSION_REQUEST.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Reset the request
			pendingStorageMode = -1;
			pendingStorageTrack = -1;
		}
	}

	/**
	* Plays the track using the audio service.
	*/
	private void playTrack(final int index) {
		// Select the track
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the chosen item
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		// See if we can play it using the audio service
		if (item != null && audioService != null) {
			// Set the playlist on the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start the audio service
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the track title
			trackTitleView = null;

			// Bind to the service if needed
			if (!serviceBound) {
				// Prevent double binding
				serviceBinding = true;

				// When unbound, the service is bound with the play intent so the UI can attach to
				// it.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update the playback UI
			updatePlaybackUi();
		}
	}

	// Blink timer

	/**
	* Stops blinking the time.
	*/
	private void resetBlinkTimer() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	* Starts the blink timer.
	*/
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// User interface

	/**
	* Resets the seek bar and the current time.
	*/
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	* Updates the title, time and buttons from the audio service.
	*/
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// -1 means there is no position, shown as "0:00".
				int time = audioService.getPosition();
				setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

				// Keep updating the time while playing, after removing a pending update so only one
				// chain of updates runs
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	* Sets the current time as text.
	*/
	private void setCurrentTimeText(final String text) {
		// Find the current time view if not cached
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		// Do we have the required controls?
		if (currentTimeView != null) {
			// Change the time
			currentTimeView.setText(text);
		}
	}

	/**
	* Sets the track title.
	*/
	private void setTrackTitle(final String trackTitle) {
		// Set the track title
		statusText = trackTitle;

		// Find the track title view if not cached
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		// Do we have the required controls?
		if (trackTitleView != null) {
			// Change the title
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	* Shows a Toast message.
	*/
	private void showToast(final String message) {
		// Display the message
		if (message != null && message.length() > 0) {
			if(toast == null) {
				// One Toast is reused so quick messages replace each other instead of queueing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	* Saves the list position and the playback state.
	*/
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is saved instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Updaters

	/**
	* Hands a new playlist to the audio service, keeping the track it is playing selected.
	*/
	private void syncPlaylist(final Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();

				// See if the audio service is playing a different playlist
				if (!serviceList.matches(playlist)) {
					// Only sync the same list
					if (!serviceList.isSameAs(newList)) {
						// A different list is never touched, so another player's queue keeps its
						// position.
						return;
					}

					// Find the track the service is playing in the new list
					int currentTrack = serviceList.getCurrentIndex();
					// If the service's index is unknown or no longer points at the playing item,
					// the track is looked up in the new list. Item match is tried first, then URI
					// match.
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = newList.indexOf(currentTrackItem);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(currentTrackItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// Set the current track in the new list
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}

				// Copy the service's player state
				newList.playbackState = audioService.getPlaybackState();
			}

			// Set the audio service to use the updated playlist
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	* Updates the adapter and starts auto play if requested.
	*/
	private void updatePlaylistView() {
		// Check for the list
		if (playlistView == null) {
			// The list has not been created
			return;
		}

		// Update the adapter
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio93479));
		}
		else {
			// Notify the adapter
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// This restores the row saved by savePlaybackState, defaulting to the top.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// See if we need to auto play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Yes, do the auto play and clear our state
				boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto play starts only when the service is stopped, or paused on a different
				// list. A track that is already playing, or paused on this same list, is left
				// alone.
				if (audioService.isStopped() ||
					audioService.isPaused() && !fromSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when the check above skips it, so it never
				// fires later.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				// Yes, do the auto play
				boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !fromSamePlaylist) {
					playTrack(0);
				}
			}
			else {
				// Bail out
				return;
			}

			// Clear the auto play
			autoPlayOnStart = false;
		}
	}

	// Menu item helpers

	private boolean hasTelephony() {
		boolean result = true;

		// Without a phone module ringtones cannot be used
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony. Only PHONE_TYPE_NONE
		// disables ringtones.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	// Resources

	/**
	* Returns the name of a ringtone type.
	*/
	private String getRingtoneTypeName(final int type) {
		// Get the resource ID
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				// Only the three RingtoneManager types are accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		// Return the string
		return getString(resId);
	}

	// Request launchers

	/**
	* Requests the WRITE SETTINGS permission.
	*/
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		// Save the request
		pendingStorageMode = ringtoneType;
		pendingStorageTrack = position;

		// Explain to the user why we need to write the settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// See which button was clicked
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset the stored fields
							pendingStorageMode = -1;
							pendingStorageTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Reset the stored fields
					pendingStorageMode = -1;
					pendingStorageTrack = -1;
				}
			});
	}

	// Resource helpers

	/**
	* Builds the "Now playing ..." text.
	*/
	private String buildNowPlayingText(AudioItem audioItem) {
		// Start with an empty title
		String now_playing_text = "";

		// Was an item passed?
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			// Flags
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

			// Start with the title
			now_playing_text = audioItem.title;

			// See if we have artist, album or year
			if (hasArtist || hasAlbum || hasYear) {
				// Add the artist, album and year
				now_playing_text += " (";
				// For example, title "Song" with artist "A" and year "1999" but no album gives
				// "Song (A, 1999)".
				if (hasArtist) {
					now_playing_text += audioItem.artist;
					if (hasAlbum) {
						now_playing_text += ", " + audioItem.album;
						if (hasYear) {
							now_playing_text += ", " + audioItem.year;
						}
					} else {
						if (hasYear) {
							now_playing_text += ", " + audioItem.year;
						}
					}
				} else {
					if (hasAlbum) {
						now_playing_text += audioItem.album;
						if (hasYear) {
							now_playing_text += ", " + audioItem.year;
						}
					} else {
						if (hasYear) {
							now_playing_text += audioItem.year;
						}
					}
				}
				now_playing_text += ")";
			}

			// See if the URL can be shared
			if (audioItem.isRemote()) {
				// Add the URL
				if (now_playing_text.length() > 0) {
					now_playing_text += " ";
				}
				now_playing_text += audioItem.uri;
			}
		} else {
			// See if we have an URL
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
				// Report the URL
				now_playing_text = audioItem.uri;
			}
		}

		// The text is always wrapped in the listening_to string, even when nothing was found
		// above.
		return getString(R.string.listening_to, now_playing_text);
	}

	// Handlers

	/**
	* Sets the chosen audio file as a ringtone, notification or alarm sound.
	*/
	private void setRingtone(final int position, final int ringtoneType) {
		// Check that the storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// See if we have a playlist with a selected item
			if (playlist != null) {
				// See if there is a selected item
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Make sure the item is not live streaming
					if (item.type.isLiveStream()) {
						// Report that we cannot set a live stream
						String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(
							this,
							toastText, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// No telephony module
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						// Set the file as the ringtone with a service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					// Report the error
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				// Report the error
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	* Applies the track info to the member variables.
	*/
	private void applyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		String trackTitle = "";
		// The empty info is recognised by identity, so only the shared empty instance skips the
		// server status.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Both titles are kept on separate lines. For example, "Station", a blank line,
				// then "Song".
				trackTitle = item.title + separator + separator + info.getSongTitle();
			}
			else {
				trackTitle = item.title;
			}

			// Add the server status
			trackInfoShoutcast = getString(
				info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				separator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
				separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
				separator +	getString(R.string.metadata_max_listeners, info.maxListeners) +
				separator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Set the track info
		trackInfoTitle = trackTitle;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	* Updates the play and pause buttons.
	*/
	private void updatePlayPauseButtons(final boolean starting) {
		// Show the button matching the state
		boolean showPause = starting && isPlayingThisPlaylist() ? true : false;

		// Show the play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

	// Helpers

	/**
	* Applies the theme colors to all controls.
	*/
	private void applyThemeColors(int swatchAccent) {
		// Set the control color
		if (swatchAccent == -1) {
			// -1 means no swatch accent was given, so the toolbar theme attribute is used. If that
			// attribute is 0, themeColor keeps its current value.
			int customToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (customToolbarTheme != 0) {
				swatchAccent = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, customToolbarTheme));
				themeColor = swatchAccent;
			}
		}
		else {
			themeColor = swatchAccent;
		}

		// Set the dark color
		themeColorDark = themeColor;
		int customAudioTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (customAudioTheme != 0) {
			themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, customAudioTheme), themeColor);
		}

		// Set the accent color on the play image button
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the accent color on the pause image button
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the accent color on the track title text view
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		// Set the accent color on the current time text view
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		// Set the accent color on the stop image button
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	* Tests whether the app can write to the settings table.
	*/
	private boolean canWriteSettings() {
		boolean result = true;

		// See if we are running API level 23 or greater
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Test whether we can write the settings
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	* Checks whether the audio service is playing this playlist.
	*/
	private boolean isPlayingThisPlaylist() {
		boolean fromSameList = audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
		return fromSameList;
	}

	/**
	* Returns the analytics event name.
	*/
	private static String getAnalyticsEventName() {
		// Get the prefix
		String analyticsPrefix = "Radio";
		analyticsPrefix = analyticsPrefix.toLowerCase();

		// Return the event name
		return analyticsPrefix + "_event";
	}

	/**
	* Task to synchronize the playlist information with the cache information.
	*/
	final class CacheSyncTask extends AsyncTask {
		Radio93479 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to sync, so false is
			// returned.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageMounted = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean fromThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = fromThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// The downloaded flag is cleared if storage is unmounted or the
								// cached file is gone.
								if (cacheItem.cached) {
									// Clear the flag if the file is gone
									if (!(storageMounted && activity.cachedFileExists(uri))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									// Start the queued download
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!fromThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (fromThisPlaylist && isCurrent) {
								// Mirror the playback state of the current track
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current item that is neither playing nor paused keeps
										// its cache status.
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageMounted && activity.cachedFileExists(uri)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task ran to the end and changed something.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
