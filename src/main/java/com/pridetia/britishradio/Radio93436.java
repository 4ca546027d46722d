/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for cached downloads. onCreate inflates the radio controls and
 * then sets up the playlist in one of two ways: it builds the playlist from resource arrays, or,
 * when those resources are expandable, it asks the Radio93436_PlaylistManager service to load or
 * expand it, and the result comes back as local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so each start must be matched by a stop. Playback state reaches the controls
 * through AudioServiceReceiver broadcasts and a self-rescheduling progress runnable, and only
 * while the service is playing this activity's playlist. Context and options menus add a
 * track-info dialog, sharing, shuffle and repeat modes, cache downloads, and setting a track as a
 * ringtone after permission checks.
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
import android.content.res.Resources;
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
 * The activity is its own button listener, list-item listener and context-menu listener;
 * refreshAdapter passes this object three times to the AudioListAdapter constructor, so item taps
 * and long-press menus come back to onItemClick and onCreateContextMenu here.
 */
public class Radio93436 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	//==============================//
	//===== Member variables =====//
	//==============================//
	private static ParentChecker featureChecker = new ParentChecker();

	private static boolean enabled = true;

	/**
	 * Obtained in onCreate, before onStart registers any receiver with it; every register call in
	 * onStart has a matching unregister in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist shown in the list. It can be swapped for the service's own playlist object when
	 * isSameAs matches, so the activity and the service may then share one instance, including its
	 * current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart prevents a second
	 * registration, and onStop nulls the field after unregistering so the next start registers
	 * again.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Audio service
	private AudioService audioService;

	// Cache session
	private CacheSession playbackHelper;

	// SetRingtone service
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;

	// Audio caching service
	private AudioCacheService audioCacheService;

	/**
	 * Set only by onToolbarSwatchReady, and only when it receives a background color other than
	 * -1.
	 */
	private int toolbarColor;
	/**
	 * The value -1 means no color has been resolved yet, and onCreate then takes the theme accent
	 * color. The share actions use this color's name as fallback text.
	 */
	int themeColor = -1;

	// Image buttons
	private ImageButton playButton, pauseButton, stopButton;
	// Progress seekbar
	private SeekBar seekBar;

	// Timer
	private TextView currentTimeView;

	// Track title
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. It is kept even when no title view exists, saved in
	 * the instance state, and compared with the no_track string to decide whether a stopped player
	 * clears the title.
	 */
	private String statusText;

	/**
	 * serviceBound is true from onServiceConnected until unbind. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 * cacheBound tracks the separate cache-service connection.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheBound;

	// Recycler view
	protected RecyclerView recyclerView;

	// Layout manager
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity on the UI thread; task listeners post through it so that dialog
	 * and view changes run on that thread.
	 */
	private final Handler handler = new Handler();

	// Permission Settings
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;

	// Share settings
	private boolean shareEnabled = true, shareMenuShown = true;

	// Track information
	TrackInfoTask trackInfoLoader;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), read in
	 * onPrepareDialog to start the fetch, saved as a parcelable so a pending fetch restarts after
	 * recreation, and cleared by showTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and refilled in onPrepareDialog each time that
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is up; the OK button and cancel both clear it. onCreate
	 * uses it to decide the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog. It is saved with the instance state, reset to 0 for each
	 * new track, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Cached text for the info dialog, kept in the instance state so a recreated activity can
	 * redraw the dialog without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Declared volatile so that a value written from the metadata task listener is seen by later
	 * reads. isNewHtml compares a stream URI against it, and a match skips the metadata download.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the resource arrays describe an expandable playlist. The playlist then comes from
	 * the PlaylistManager service through broadcasts instead of being built in onCreate, and
	 * onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;

	// Options menu items
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records a refresh-animation request made before the menu item exists,
	 * and onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item is kept
	 * in the menu at all.
	 */
	private boolean startProgressWhenReady, refreshNeeded;

	// Permission request flags
	private int pendingPermission = -1, pendingTrack = -1;

	// Playback type
	private PlayerType playerType = PlayerType.STREAM;

	// An object used by showToast()
	private Toast toast = null;

	/**
	 * Starting colors that applyTheme replaces from the toolbar theme during onCreate.
	 */
	private int textColor = -536870913, accentColor = -536870913;

	// Time indicator that blinks while paused
	private boolean blinkVisible = false;

	// Rotation of the display, read in onCreate()
	private int displayRotation = -1;

	/**
	 * autoPlayOnLoad is true only on a fresh start that did not come from a notification, and it
	 * is cleared after the first autoplay attempt. configChanging is set while a
	 * configuration-change teardown is under way.
	 */
	private boolean autoPlayOnLoad, configChanging;

	// Auto-play track index assigned in onCreate()
	private int autoPlayTrack = -1;

	// Starts service and binds to it if necessary
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Called on the UI thread once the AudioService binding completes; from here on
		// audioService may be used, and it syncs playlists and runs any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef, whose get() can return null, which
			// is why the code below null-checks audioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the UI
			updatePlaybackUi();

			// Start blinking while paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Update the playlists
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist adopts this one. If the service already holds a
				// playlist with the same identity, the activity switches to the service's object
				// instead, so list highlighting follows the service's current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Autoplay if required: as in updateAdapter, only when the service is stopped, or
				// paused on a different playlist
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A track index from the launching intent takes precedence over plain autoplay.
				// Playback starts only when the service is stopped, or paused on another playlist.
				// For example, a service paused on this same playlist is left paused. Both flags
				// are cleared, so autoplay is attempted at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					// Returning here skips the plain-autoplay branch; autoPlayOnLoad has already
					// been cleared.
					return;
				}
				if (autoPlayOnLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service connection is lost unexpectedly, not after
			// unbindService; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Runs on every bind, and onStart rebinds the cache service each time, so this file
			// selection and merge repeat on every start.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93436_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache session is dropped along with the cache binding.
			playbackHelper = null;
		}
	};

	// Toggles the time indicator for the blink animation
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time label between visible and invisible. Callers that stop the
			// blinker set the label back to VISIBLE, because a stop can land on an invisible
			// phase.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the playback position once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the
			// chain ends by itself on pause or stop. A position of -1 means there is no position
			// and is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// ProgressBar clamps progress to its range, so -1 leaves the bar at 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Without a seek bar, which onStop clears, only the time text is updated.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	//==============================//
	//===== Member functions =====//
	//==============================//
	//=== Lifecycle events ===//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts stay inside this app's process; the receivers registered in onStart
		// listen on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93436_activity_title);

		// Inflate the radio controls into the <ViewStub>
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The layout may lack the stub. Setting the inflated id to NO_ID makes the inflated root
		// keep the id it has in radio_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				// something went wrong - hide the viewstub
				stub.setVisibility(View.GONE);
		}

		// The buttons live in the inflated controls layout, so they are looked up after inflation
		// and each is null-checked in case the stub was absent.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler view is required by the audio_main layout. Its fixed size lets adapter
		// changes skip re-measuring the view itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Application background color
		if (themeColor == -1)
			themeColor = ThemeColors.getAccentColor(this);

		// Load any previous state
		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending.
		// In either case the playlist below is loaded with a max age of 0 instead of a day.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was in flight when the state was saved, which counts as
			// getting info.
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once; the title view is looked up lazily by
			// setTrackTitle.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// See if we should auto-play a track on load
		Intent data = getIntent();

		boolean fromNotification = false;
		if (data != null) {
			// AutoPlayTrack is honoured only on a fresh launch; -1, the default, means no specific
			// track. A recreated activity never autoplays.
			autoPlayTrack = savedInstanceState == null ? data.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = data.getBooleanExtra("fromNotification", false);
		}
		// Neither a recreation nor a launch from the playback notification starts playback by
		// itself.
		autoPlayOnLoad = savedInstanceState == null && !fromNotification;	// when not restarting from a state

		// If the PlaylistManager isn't currently loading or expanding, set up the playlist here
		if (!Radio93436_PlaylistManager.isLoadingOrExpanding(this)) {
			// Start automatically loading if we have an expandable playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93436_track_types, R.array.Radio93436_track_files);
			// Expandable resources go through the manager. The load max age is 24*60*60*1000 =
			// 86,400,000 ms, or 0 when a track-info dialog is involved.
			if (playlistExpandable) {
				// Start refresh animation
				refreshNeeded = true;
				// Load the playlist
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24*60L*60L*1000L : 0L);
			} else {
				// Create playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same path, modes and owner are used by expandPlaylist, so playlists from
				// both routes compare as the same.
				builder.path = "Radio93436/radio_playlist_461289_504518_93436";
				builder = builder.withResources(this, R.array.Radio93436_track_files,  R.array.Radio93436_track_titles, R.array.Radio93436_track_descriptions,  R.array.Radio93436_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// On a fresh instance both playlist and audioService are still null here, so the
				// mode comes from the saved preference or defaults to SEQUENTIAL.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;	// always start with Playlist Repeat off
				builder.ownerClassName = getClass().getName();
				// refreshAdapter runs before the service is bound, because binding starts in
				// onStart. Its autoplay check therefore does nothing now, and onServiceConnected
				// performs the autoplay instead.
				playlist = builder.build();
				// Create the adapter
				refreshAdapter();
			}
		} else {
			// Only need to read this on unique start or it will change on orientation change
			if (savedInstanceState == null) {
				// Read only on a fresh start; after recreation both flags come from the saved
				// bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93436_track_types, R.array.Radio93436_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the service is expanding, show the refresh animation
			if (Radio93436_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add a content ad if available
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, and the rotation then stays -1.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyTheme to read the text color from the toolbar theme instead of taking a
		// given color.
		applyTheme(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference change made while the activity was stopped takes
		// effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before the asynchronous bind so a repeated onStart does not bind
			// again. BIND_AUTO_CREATE creates the service if it is not running, and the START
			// action and player type travel with the bind intent.
			serviceBinding = true;
			Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bound on every start without a check, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register the receivers
		if (audioServiceReceiver == null) {
			// Set up a receiver for state changes
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// A non-null field means "registered"; onStop unregisters and nulls it, so
			// registrations stay balanced across restarts.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			// Set up a receiver for playlist manager events
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// On a restart audioService can still hold the previous reference, so the controls show
		// its state before onServiceConnected refreshes them again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. An EXPANDED status runs a fresh expansion, SAVED
		// reloads the saved file with a one-day max age, and any other status leaves the current
		// list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93436_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60L*60L*1000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are written on every pause, so refreshAdapter can
		// restore the scroll position later.
		savePlaybackState();

		// Clear the "configuration changing" flag
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Android calls this only when the activity is destroyed for a configuration change, so
		// the flag marks that teardown; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio93436_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Remove cache check task
		if (cacheTask != null) {
			// Cancelling with interrupt lets the background loop stop early, because it checks
			// isCancelled() on every item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind playback service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbound without a check, because onStart binds the cache service on every start.
		unbindService(cacheConnection);
		cacheBound = false;

		// Unregister message receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stop the progress updates and the blinking; onStart and onServiceConnected restart them
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		// Blinking stops with the label forced visible; a later Paused broadcast or connection
		// restarts it.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Let go of track title view
		trackTitleView = null;

		// Let go of the seekbar
		seekBar = null;

		// Remove progress indicator
		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add a content ad if available
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancel any task that's getting info
		if (trackInfoLoader != null) {
			// Cancels a running fetch so its listener does not show a dialog on a destroyed
			// activity.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		// Make sure service isn't referenced after this
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettings uses for the system settings screen. If
		// write access is now granted, the pending request resumes. For example, ringtone for
		// track 4 resumes as requestSetSound(1, 4). Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrack != -1)
					requestSetSound(pendingPermission, pendingTrack);
			} else {
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is pending, and onCreate treats its presence as a
		// fetch to resume.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so that a recreation reopens the
		// dialog at the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//=== Overrideables ===//
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93436_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return featureChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color was supplied, and the controls keep their current color.
		// The foreground color goes to applyTheme, where -1 again means "read from the theme".
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyTheme(foregroundColor);
	}


	//==============================//
	//===== Local Functions  =====//
	//==============================//
	private void applyTheme(int resourceId) {
		// Despite its name, the parameter is used as a color value. -1 selects the toolbar theme's
		// primary text color. A theme id of 0 means the attribute did not resolve, and the
		// previous textColor is then kept.
		if (resourceId == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Resources.Theme theme = ThemeUtils.obtainTheme(this, themeId);

				// Get the text color
				textColor = ThemeUtils.getPrimaryColor(theme);
			}
		} else
			textColor = resourceId;
		// The accent color falls back to the text color and is then replaced by the theme accent,
		// with the text color as that lookup's fallback.
		accentColor = textColor;	// initial values are text colors

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Resources.Theme theme = ThemeUtils.obtainTheme(this, themeId);

			// Get the accent colors
			accentColor = ThemeUtils.getAccentColor(theme, textColor);
		}

		// Tint the controls with the text color
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// Each control is tinted with SRC_IN, so only the icon's shape takes the text color;
		// controls absent from the layout are skipped.
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	// Returns the track analytics event
	private static String getAnalyticsEvent() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound and its playlist has the same identity as the one
		// shown. Most UI updates and broadcasts are ignored when this is false.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 the WRITE_SETTINGS access needs a separate user grant; on older versions it
		// counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean hasCellularService() {
		boolean hasPhone = true;

		// A device reporting PHONE_TYPE_NONE has no phone. If the TelephonyManager is unavailable,
		// the device is assumed to have one.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Check for tablet that doesn't support phone service
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	// Whether the cached file at the given path exists
	private boolean isCacheFilePresent(String path) {
		// True only when the cache service is bound, the path is non-empty, and the file the
		// service maps it to exists on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private void startRefreshAnimation() {
		// Before the options menu is built, refreshItem is null; the request is then remembered
		// and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		// Also clears any remembered request, so a later menu creation does not start the
		// animation.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file for the shuffle and repeat modes, separate from the activity
		// preferences that savePlaybackState uses.
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference comes first, then the local playlist's mode, then the service's
		// mode, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
		// Example: nothing saved and the playlist null while the service is bound gives the
		// service's mode.
		Playlist.ShuffleMode shuffleMode = null;
		// The saved mode comes first, then the playlist's or the service's.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is applied to both the local playlist and the service's playlist, which may be
		// the same object, and is then persisted. commit writes synchronously. The toast appears
		// only for a non-empty message, and the options menu passes null.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter. The stored value is not read back anywhere
		// in this class, because playlists built or loaded here always start with repeat OFF.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// === Track Info methods ===//
	private boolean isNewHtml(String html) {
		// null counts as not new. A URI equal to lastBadHtml also counts as not new, which makes
		// onPrepareDialog skip the metadata download.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The common end of every info fetch. It clears the loader references, then on the UI thread
	 * fills the cached info fields and swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata, final AudioItem tags) {
		trackInfoLoader = null;
		trackInfoItem = null;

		// Continue on the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses and forgets the progress dialog before the info dialog is shown.
					removeDialog(3);

					String shoutcast, nl = System.getProperty("line.separator");
					// The metadata is compared with the ShoutcastInfo.empty() value by reference.
					// When real metadata has a song title, it goes under the item title after a
					// blank line, such as "Station", blank line, "Song".
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
						// A non-zero status reads as online; the listener and bitrate figures
						// follow on separate lines.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						// couldn't load the track info
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// There are no tags for live streams or failed reads, so artist, album and
					// year become empty, and onPrepareDialog hides those sections.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					// A new track's info always opens at the top.
					trackInfoScrollY = 0;

					// Show the info dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	//=== Dialog Functions ===//
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The one listener serves both buttons and tells them apart by the button constant. The
		// cancel listener covers back and outside taps, which trigger neither button.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Dialog creator
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and cached by the Activity, while
		// onPrepareDialog runs before every show. Id 2 is the info dialog built around
		// trackInfoView, and id 3 is the progress dialog whose preparation starts a fetch.
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							      @Override
							      public void onClick(DialogInterface dialog, int which) {
								      showingTrackInfo = false;
							      }
						      }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							      @Override
							      public void onCancel(DialogInterface dialog) {
								      showingTrackInfo = false;
							      }
						      }
						)
						.create();
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the dialog,
						// so the next request builds it again.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;

							// Remove the dialog from the record
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (title, artist, album, year, stream stats, description) is filled only from
		// the cached fields. A section whose value is empty has its heading, divider and text
		// hidden together.
		if (id == 2) {
			// Fill in this page's values if it's showing
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to the current y-value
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Start getting the track info
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// Save this item for temporary storage between loader and dialog
						trackInfoItem = item;

						// Download and parse the metadata in the background
						StreamMetadataTask.Listener infoResult = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo metadata, String badHtml) {
								// A non-null badHtml is remembered; a later request whose URI
								// equals it skips the download.
								if (badHtml != null) {
									lastBadHtml = badHtml;
								}
								showTrackInfo(item, metadata, null);
							}
						};
						StreamMetadataTask metadataTask = new StreamMetadataTask(infoResult);
						trackInfoLoader = metadataTask;
						metadataTask.execute(item.uri);
						return;
					}
					// No download is made; showTrackInfo posts its work, so the dialog swap
					// happens after this prepare call returns.
					showTrackInfo(item, ShoutcastInfo.empty(), null);
					return;
				}

				trackInfoItem = item;
				TrackInfoTask.Listener infoResult = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(AudioItem details) {
						// The tags' artist, album and year are shown with the item's own info.
						showTrackInfo(item, ShoutcastInfo.empty(), details);
					}
				};

				if (item.isAsset()) {
					// Read the info from the asset file itself
					AssetInfoTask assetTask = new AssetInfoTask(infoResult);
					trackInfoLoader = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined to the item URI when the
						// folder is non-empty. Example: folder "music" and URI "a.mp3" give
						// "music/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException exc) {
						// If the asset cannot be opened, the dialog still appears with title and
						// description only.
						exc.printStackTrace();

						// Couldn't get the info
						trackInfoLoader = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ShoutcastInfo.empty(), null);
								}
							});
						}
						return;
					}
				}

				// Download and parse the file's info
				StreamInfoTask infoTask = new StreamInfoTask(infoResult);
				trackInfoLoader = infoTask;
				infoTask.execute(item.uri);
				return;
			}

			// Without an item there is nothing to fetch. The removal is posted so it runs after
			// this prepare call finishes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// === Ringtone Functions ===//
	private void requestWriteSettings(int permission, int track) {
		// The request is stored before asking, so onActivityResult can resume it once the user
		// returns from system settings.
		pendingPermission = permission;
		pendingTrack = track;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermission = -1;
						pendingTrack = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						// open Android Settings app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this package; its result arrives in
						// onActivityResult with code 50.
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					}

					default: {
						// Reset the pending request flag
						pendingPermission = -1;
						pendingTrack = -1;
						break;
					}
				}
			}
		};

		// Ask the user if they'd like to allow WRITE_SETTINGS
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialog) {
				                  // Reset the pending request flag
				                  pendingPermission = -1;
				                  pendingTrack = -1;
			                  }
		                  }
		);
	}

	private void requestSetSound(int permission, int track) {
		// permission is 1, 2 or 3 for ringtone, notification or alarm. It doubles as the
		// permission request code, which onRequestPermissionsResult maps back to the sound type.
		pendingPermission = permission;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermission = -1;
								pendingTrack = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission
								ActivityCompat.requestPermissions(Radio93436.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
								break;
							}

							default: {
								// Reset the pending request flag
								pendingPermission = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				};

				// Ask the user if they'd like to allow WRITE_EXTERNAL_STORAGE
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, new DialogInterface.OnCancelListener() {
					      @Override
					      public void onCancel(DialogInterface dialog) {
						      // Reset the pending request flag
						      pendingPermission = -1;
						      pendingTrack = -1;
					      }
				      }
				);
				return;
			}

			// First-time request, so show the dialog
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			return;
		}

		// Permission already exists - set the sound of the requested type
		switch (permission) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Reset the pending request flag
		pendingPermission = -1;
		pendingTrack = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for the
		// pending track. An empty grantResults, from an interrupted request, sets nothing. The
		// pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset the pending request flag
		pendingPermission = -1;
		pendingTrack = -1;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}


	//==============================//
	//===== Functions =====//
	//==============================//
	// Shows a toast if a string was sent
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of one still showing instead of
		// queueing behind it. Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Sets the ringtone with the given ringtone type
	private void setRingtone(int track, int ringtoneType) {
		// The checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and, for the ringtone type only, a phone. The first failing check shows its own
		// toast. Otherwise SetRingtoneService gets the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Get the selected track info
				AudioItem item;
				if (playlist.isValidIndex(track))
					item = playlist.getItem(track);
				else
					item = null;

				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}


	//==============================//
	//===== Playback functions =====//
	//==============================//
	// Saves the list position and playback state
	private void savePlaybackState() {
		// The first completely visible row is stored in the activity's own preferences, where
		// refreshAdapter reads it back. findFirstCompletelyVisibleItemPosition returns -1 when no
		// row is fully visible, and 0 is stored instead.
		if (layoutManager != null) {
			// Find the first completely visible item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;	// Show at top

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Updates the track title, time and buttons from the service
	private void updatePlaybackUi() {
		// Nothing is updated unless the service is playing this activity's playlist, so another
		// playlist's state never shows here.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is read from the service only while no title view is cached. onStop
				// and playTrack clear the view to force a fresh title.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Remove a pending update first, so only one chain of updates runs
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Copies the service's state into a newly obtained playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping the service's position. If
		// the service has no playlist, the new one is simply set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the local one, the handover goes
				// ahead only if it has the same identity as the new playlist; otherwise the method
				// returns and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					// Playlists are considered the same if their id field is the same
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Try finding the index by the current item
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise that item is searched for in the new playlist, first as an
					// item and then by URI. Example: index 5 now holding another track leads to a
					// lookup, and -1 leaves the new index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Couldn't find it by the item, try by url
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Copy the state into the new playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				// Get the current playback state
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// While preparing, the pause button shows, blinking stops, and the progress
					// resets to 0:00.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					// The seek bar is looked up again here because onStop clears it. The title is
					// blanked unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					// updatePlaybackUi restarts the once-a-second progress chain.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Pausing leaves the time frozen and starts it blinking; no progress update is
					// scheduled.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}

					default:
						break;
				}

				// Refresh the list adapter in case we're playing a new track or the state changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Any state change redraws the rows so the playing row's indicator follows.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text follows a seek even when there is no seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is replaced with "" when
				// the service is stopped and the title is not already no_track, so a stopped
				// player shows a blank title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// We may be stopped, so see if the text should be cleared
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				} else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			} else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both take the manager's playlist, reset repeat to OFF, apply the
			// saved shuffle mode and hand it to the service. LOADED also saves it back. NOT_LOADED
			// starts an expansion. Among errors, only ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Load the stored playlist
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist obtainedPlaylist = Radio93436_PlaylistManager.getCurrentPlaylist();
				if (obtainedPlaylist != null) {
					playlist = obtainedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Make sure the list adapter is visible
					refreshAdapter();

					// Save the playlist
					savePlaylist();

					// Set the playlist on the service if the one we loaded was the same as the service
					if (samePlaylist) {
						// samePlaylist can only be true with a bound service, so audioService is
						// non-null here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Start blinking while paused
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist anew
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Load the expanded playlist into the list adapter
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Expansion was started with SAVE_AFTER_EXPANDING, so this branch does not save
				// the playlist itself.
				Playlist obtainedPlaylist = Radio93436_PlaylistManager.getCurrentPlaylist();
				if (obtainedPlaylist != null) {
					playlist = obtainedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Make sure the list adapter is visible
					refreshAdapter();

					// Set the playlist on the service if the one we loaded was the same as the service
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop refresh animation
				stopRefreshAnimation();
			} else if (!"com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.britishradio.Radio93436.PlaylistManager.broadcast.ERROR".equals(action)) {
				// See if we need to reset our refresh animation
				String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING: {
							// Stop refresh animation
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	//===== Play/Pause Functions =====//
	private void setTrackTitle(String title) {
		// statusText is updated even without a view, so the instance state keeps the text. The
		// view lookup is cached until onStop or playTrack clears it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this activity's playlist. Playing another
		// playlist shows the play button here.
		boolean isMusicPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isMusicPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isMusicPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTime(String currentTime) {
		// The view is looked up lazily because the controls come from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	// Starts playback on the given track
	private void playTrack(int track) {
		// Set the playlist's selection
		if (playlist != null)
			playlist.setCurrentIndex(track);

		// The item comes from the adapter. Without an adapter or a bound service nothing starts,
		// though the playlist's selection has already moved.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist, and the index travels in the intent, so playback
			// starts on exactly that row.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
			startService(playIntent);

			// Reset the title view to allow re-connect
			trackTitleView = null;
			// If not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the UI instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	//=== Event Handlers ===//
	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative positions, such as RecyclerView's -1 "no position", are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// See if we have a valid track
		if (position < 0)
			return;

		// Play the track
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		// See which button was pressed
		if (v != null) {
			// Play uses the playlist's current index, or 0 with no playlist. Prev and next go
			// through the service only when it plays this playlist; otherwise they just move the
			// local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then OFF.
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Move back one track in the playlist
					playlist.previous();

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Move forward one track in the playlist
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist counts as repeat OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the track position;
		// onContextItemSelected decodes both. Group 6 is track info, then 1 ringtone (only with a
		// phone), 2 notification, 3 alarm and 4 share, each behind its flag.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Get the item
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Add song info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasCellularService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Context menu handler
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// -1 is not a track position, so such items go to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Only the item is recorded here; showDialog(3) runs onPrepareDialog, which starts the
		// fetch.
		if (groupId == 6) {
			if (playlist != null) {
				// Get the track info in onPrepareDialog()
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		menuGroups:
		switch (groupId)
		{
			// Groups 1 to 3 first make sure Android allows writing settings. Example: on API 23
			// without that access, requestWriteSettings(2, 7) asks first, and onActivityResult
			// resumes with requestSetSound(2, 7).
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestSetSound(1, itemId);
					else
						requestWriteSettings(1, itemId);
					return true;
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestSetSound(2, itemId);
					else
						requestWriteSettings(2, itemId);
					return true;
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestSetSound(3, itemId);
					else
						requestWriteSettings(3, itemId);
					return true;
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					// Share the item
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// An empty description falls back to "listening to" with the theme
							// color's name.
							if (text.length() == 0)
								text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) {
						// Start the share intent
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			default: {
				switch (groupId) {
					// Group 11 downloads a track and plays it when done. The play intent is
					// wrapped in a PendingIntent with its own request code, and so is the playlist
					// load intent. Distinct codes keep Android from treating the two
					// PendingIntents as one.
					case 11: {
						if (playlist != null) {
							// Queue up the track, download it, and play it
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
									playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93436_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
								Intent loadIntent = Radio93436_PlaylistManager.createLoadIntent(this, "Radio93436_playlist.json");
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (autoPlayIntent != null) {
									if (audioCacheService != null) {
										// Start or restart its downloading
										audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
										// This break leaves only the inner switch, so the
										// analytics lines and return true still run.
										break;
									}
									Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// Labelled breaks leave both switches and reach the final return true
						// without the analytics lines.
						break menuGroups;
					}

					case 12: {
						if (playlist != null) {
							// Download the track without auto-play
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent starts the service.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuGroups;
					}

					case 13: {
						if (playlist != null && audioCacheService != null) {
							// Stop the download that may be in progress
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuGroups;
					}

					// Groups 14 and 15 both play the track.
					case 14:
					case 15:
						playTrack(itemId);
						break;

					// Pause is sent only when the item is the service's current track in this
					// playlist.
					case 16: {
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
						break menuGroups;
					}

					case 17: {
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
						break menuGroups;
					}

					// Resetting progress on the track that is playing stops playback first. Any
					// other track just has its stored progress set to 0, and that needs the cache
					// service.
					case 18: {
						if (audioService != null && playlist != null) {
							boolean cacheItemReset = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();

								if (audioCacheService != null)
									// Reset the progress back to 0
									audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
								cacheItemReset = true;
							} else if (audioCacheService != null) {
								// Reset the progress back to 0
								audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
								cacheItemReset = true;
							}

							if (cacheItemReset) {
								// Refresh the list
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					}

					case 19: {
						if (playlist != null) {
							// Delete the cached file
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuGroups;
					}

					default:
						return super.onContextItemSelected(item);
				}

				// Reached only through the inner switch's plain breaks, from groups 11, 14 and 15.
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
		}

		return true;
	}

	// === Menu handlers ===//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as a toolbar icon, or removed entirely when sharing is
		// off.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the share icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Set up the share intent
				String text = "";
				// Shares "listening to" with the service's now-playing text, adding the URI after
				// a space for remote items. Without a current track in the service, the local
				// current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// The list position is saved before expansion replaces the playlist, so it can be
			// restored afterwards.
			case R.id.refresh: {
				// Save any state information
				savePlaybackState();

				// Reload the playlist resources
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track:{
				// Not in Radio mode
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// handled stays false for the shuffle items, so they are also passed on to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off:{
				if(playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:{
				if(playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:{
				if(playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.stop:{
				if(audioService != null){
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		// Items not handled here go to the superclass.
		if (!handled) {
			// Let the parent class handle it
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void savePlaylist()
	{
		// The playlist is passed to the manager through its static setter before the service
		// starts, and the service writes it to the JSON file and announces PLAYLIST_SAVED.
		Intent intent = new Intent("com.pridetia.britishradio.Radio93436.PlaylistManager.action.SAVE", null, this, Radio93436_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93436_playlist.json");
		Radio93436_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//===== Playlist functions =====//
	private void refreshAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist. It then
		// restores the saved scroll row and runs the same autoplay rule as onServiceConnected,
		// which only acts once the service is bound.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93436));
		} else {
			// Populate the adapter
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the displayed position from the previous session
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// See if we need to auto-start the music
		if (playlist != null && audioService != null) {
			// Stopped, or paused on another playlist, is required to autoplay. Example:
			// autoPlayTrack 3 with the service stopped plays track 3 and clears the index.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			} else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	// Expands the current playlist resources
	private void expandPlaylist() {
		// Sets a template playlist with the shared path and modes on the manager, passes the
		// resource array ids, and asks it to save after expanding. PlaylistManagerReceiver picks
		// up the PLAYLIST_EXPANDED result.
		Intent intent = new Intent("com.pridetia.britishradio.Radio93436.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93436_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93436/radio_playlist_461289_504518_93436";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;	// always start with Playlist Repeat off
		builder.ownerClassName = getClass().getName();
		Radio93436_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93436_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93436_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93436_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93436_track_types);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93436_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start progress animation
		startRefreshAnimation();
	}

	/**
	 * maxAge is in milliseconds and tells the manager how old a saved file it may use.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93436.PlaylistManager.action.LOAD", null, this, Radio93436_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93436_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	//==========================================================//
	//============== Description and Display Strings ==========//
	//==========================================================//
	private String describeTrack(AudioItem audioItem) {
		// Builds "Title (Artist, Album, Year)" with only the present parts, then the URI for
		// remote items, all inside the listening_to string. Example: title "Song", album "A", year
		// "1999" and no artist give "Song (A, 1999)". Without a title the URI alone is used.
		String title = "";
		if (audioItem != null) {
			String description = audioItem.title;
			if (description != null && description.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					} else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					} else if (hasYear)
						description += year;
					description += ")";
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += audioItem.uri;
				}
				title = description;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0)
				title = audioItem.uri;
		}

		return getString(R.string.listening_to, title);
	}


	//==============================//
	//===== Classes           =====//
	//==============================//
	final class CacheSyncTask extends AsyncTask {
		Radio93436 activity;

		@Override
		protected final Object doInBackground(Object[] dummy) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Make sure the cache state is in sync with the playlist
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record flagged as cached whose file is missing, or with
								// caching off, loses the flag. A DOWNLOADED record without the
								// flag gets it if the file exists, and is otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCacheFilePresent(url))) {
										// File doesn't exist, so mark it not downloaded
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(url))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items
								// start downloading. PLAYING or STREAMING marks left on any item
								// other than the current one become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped service leaves the
							// record unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file-presence checks run; no play states
					// change.
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCacheFilePresent(url))
										continue;
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCacheFilePresent(url))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Return whether it changed
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Items changed - refresh the adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
