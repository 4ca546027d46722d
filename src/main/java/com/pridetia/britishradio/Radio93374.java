/*
 * Runs the radio station list screen: it shows a playlist in a RecyclerView, sends play, pause,
 * stop, skip and mode commands to the bound AudioService as intents, and mirrors the service's
 * broadcasts in the track title, time text, seek bar and play/pause buttons. The playlist is
 * either built straight from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Radio93374_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers three
 * receivers, and onStop undoes each of these, so changes to one side need the matching change on
 * the other. Track details are fetched by background tasks behind a progress dialog and shown in a
 * managed info dialog whose contents survive recreation through the saved instance state.
 * Ringtone, notification and alarm requests pass through the write-settings and storage permission
 * steps before SetRingtoneService is started.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is its own click, list-item and context-menu listener, so the adapter built in
 * setupAdapter receives this activity in all three roles and routes rows back to onItemClick and
 * onCreateContextMenu by track index.
 */
public class Radio93374 extends AndromoActivity
implements View.OnClickListener, // Click listener
AudioListAdapter.ItemClickListener, // List listener
AudioListAdapter.ContextMenuListener  // Context menu listener
{
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TrackCacheTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	/**
	 * The list shown on screen; it can be null until a resource build or a PlaylistManager
	 * broadcast supplies it, and once the service connects it may be replaced by the service's own
	 * instance so both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	 * when the playlist was found expandable, and it is kept across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	private AudioService audioService;
	private CacheSession playbackController;

	/**
	 * Player type sent to AudioService in the bind and play intents and written to the service's
	 * playerType field before commands from this screen.
	 */
	private static final int RADIO_PLAYER = 3;

	/**
	 * Lowercases the type name and adds a suffix, so it yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return (resources.getStringArray(R.array.activity_000_classes));
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio93374_activity_title));
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	/**
	 * Builds the screen in a fixed order: inflate the radio controls and hook up the buttons, set
	 * up the RecyclerView, restore saved fields, read the intent extras, then obtain the playlist.
	 * The RecyclerView and layoutManager must exist before the playlist step, because setupAdapter
	 * returns early while recyclerView is null and restores the scroll index through
	 * layoutManager.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		boolean restoredGettingTrackInfo = false;
		boolean fromNotification = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93374_activity_title);

        // Create radio specific controls in the view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
            // Create the layout parameters
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the root id declared in radio_controls instead
            // of taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);

	        // Inflate the layout
            View inflatedLayout = stub.inflate();
            // If inflation yields nothing, the stub is hidden so the empty slot takes no space.
            if (inflatedLayout == null)
            {
                // Failed
                stub.setVisibility(View.GONE);
            }
        }

		// Hook up the play, pause and stop buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that changes in the adapter's contents do not change the RecyclerView's own
		// size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Use the global accent color unless one is already set
		if (accentColor == Color.WHITE)
			accentColor = ThemeColors.getAccentColor(this);

		// Check for data from previous instance
		if (savedInstanceState != null)
		{
			// Restores the fields that onSaveInstanceState writes; each key must match the one
			// used there exactly, including "LastBad7Html", or the value comes back as null, false
			// or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pending item means a track-info fetch was under way when the activity was
			// destroyed; this flag later makes loadPlaylist receive 0 instead of the 24-hour
			// limit.
			restoredGettingTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Showing the restored status at once keeps the title from going blank until the
			// service reports again.
			if (statusText != null)
				setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for extras from intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// The requested auto-play index is honored only on a fresh start; after recreation it
			// is -1, so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ?
					intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is wanted only for a fresh launch that did not come from
		// the playback notification; setupAdapter or the playback connection consumes and clears
		// it.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// Check if playlist is expandable
		if (Radio93374_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load or expand already in progress
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, RES_TRACK_TYPES, RES_TRACK_FILES);
			// When the manager is already loading or expanding, no second request is sent; the
			// flags are recomputed only on a fresh start, because after recreation they come from
			// the saved state. Only an expand in progress shows the refresh progress.
			if (Radio93374_PlaylistManager.isExpanding(this))
			{
				// Expanding, so show refresh action
				updateRefreshMenuItem();
			}
		}
		else
		{
			// Check if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, RES_TRACK_TYPES, RES_TRACK_FILES);
			if (playlistExpandable)
			{
				// No load or expand active, so try to load or expand playlist
				needRefreshAction = true;
				// Example: with no info dialog showing and none pending, expired is true and
				// ageLimit is 24*60*60*1000 = 86,400,000 ms; if either was active, 0 is passed as
				// the max age instead.
				boolean expired = (!showingTrackInfo && !restoredGettingTrackInfo);
				long ageLimit = (expired ? 24 * 60 * 60 * 1000 : 0);
				loadPlaylist(ageLimit);
			}
			else
			{
				// Create the playlist from the resources (local playlist)
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The local playlist is built from the four resource arrays in one step, so no
				// manager broadcast follows and the adapter is set up here directly.
				builder.path = "Radio93374/radio_playlist_461289_504518_93374";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						RES_TRACK_FILES, RES_TRACK_TITLES, RES_TRACK_DESCRIPTIONS, RES_TRACK_TYPES);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}

		// Attach the volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		WindowManager winMan = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The rotation is read once here; a null display leaves it at -1.
		Display display = winMan.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Apply the default theme colors
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Chooses themeColor and themeAccent and tints the play, pause and stop icons and the title
	 * and time text. Color.WHITE works as a sentinel meaning no color was given: the toolbar
	 * theme's primary color is used, and if the toolbar_theme attribute resolves to 0, themeColor
	 * keeps its previous value.
	 */
	private void applyThemeColors(int accentColorId)
	{
		if (accentColorId == Color.WHITE)
		{
			// Use toolbar color as theme color
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
		}
		else
			themeColor = accentColorId;

		// Derive the theme accent color from the toolbar theme if available
		themeAccent = themeColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// themeColor is passed as the default accent, so without a toolbar theme, or with a theme
		// lacking an accent, the accent equals themeColor.
		if (resId != 0)
			themeAccent = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), themeColor);

		// Adjust the playlist buttons
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
		button = (ImageView)findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * White again means no swatch: the saved toolbarColor and the control background stay as they
	 * were, while applyThemeColors still runs with the material swatch, which may itself be white
	 * and so trigger the toolbar-theme fallback.
	 */
	@Override protected void onToolbarSwatchReady(int activitySwatchColor, int materialSwatchColor)
	{
		if (activitySwatchColor != Color.WHITE)
		{
			// Save the toolbar control color
			toolbarColor = activitySwatchColor;

			// Update the control background color
			LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlView != null)
				controlView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(materialSwatchColor);
	}

	/**
	 * Writes every field that onCreate reads back, so recreation keeps the info dialog contents, a
	 * pending fetch item, the status text and the refresh progress state.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// key is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is handing over state for a configuration change; onPause clears the
	 * mark.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Opens the session for a visible screen: binds the cache service, binds the playback service
	 * once, registers the three local receivers and redraws the playback controls. Each step has a
	 * matching undo in onStop, so a receiver added here also needs its unregister there.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		// The cache service is bound on every start without a guard, because onStop unbinds it on
		// every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Get stream type preference
		streamType = PodcastPreferences.getPlayerType(this);

		// Connect to service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding covers the gap between bindService and onServiceConnected, so a
			// second onStart in that gap does not bind again.
			serviceBinding = true;
			Intent serviceIntent =
					new Intent("com.pridetia.britishradio.audio.action.START",
							null, this, AudioService.class);
			serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", RADIO_PLAYER);
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcasts from audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			// These receivers go through LocalBroadcastManager, so they receive only broadcasts
			// sent inside this app through the same manager.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register for receiving confirmation of ringtone being set
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Register for receiving confirmation of playlist being loaded, saved, or expanded
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Update the play/pause UI
		refreshPlaybackUi();
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the first fully visible row and the playlist's state on every pause, so setupAdapter
	 * can scroll back to that row however the activity ends.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Asks the playlist manager service to read PLAYLIST_FILENAME, accepting a saved copy no older
	 * than maxSavedTime milliseconds. The answer arrives in PlaylistManagerReceiver:
	 * PLAYLIST_LOADED installs the new list and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxSavedTime)
	{
		// Send load playlist request to the service
		Intent serviceIntent =
				new Intent("com.pridetia.britishradio.Radio93374.PlaylistManager.action.LOAD", null, this,
						Radio93374_PlaylistManager.class);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedTime);
		startService(serviceIntent);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static current-playlist slot, which must be filled before the service starts.
	 */
	private void savePlaylist()
	{
		// Send save playlist request to the service
		Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93374.PlaylistManager.action.SAVE",
				null, this, Radio93374_PlaylistManager.class);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio93374_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Builds an empty playlist with this screen's path, modes and owner class, places it in the
	 * manager's static slot and sends the four resource array ids for the service to fill it from.
	 * With SAVE_AFTER_EXPANDING set the manager is also asked to write the result to
	 * PLAYLIST_FILENAME; PLAYLIST_EXPANDED later swaps it in and hides the refresh progress
	 * started at the end here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93374.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio93374_PlaylistManager.class);

		// Expand the playlist in the service
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93374/radio_playlist_461289_504518_93374";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio93374_PlaylistManager.setCurrentPlaylist(newPlaylist);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", RES_TRACK_FILES);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", RES_TRACK_TITLES);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", RES_TRACK_DESCRIPTIONS);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", RES_TRACK_TYPES);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		updateRefreshMenuItem();
	}

	/**
	 * Attaches or updates the list adapter for the current playlist, scrolls to the saved
	 * listIndex and handles any pending auto-play. Both this method and the playback connection's
	 * onServiceConnected run the auto-play check, because either the playlist or the service may
	 * become available last; here the check runs only when both are present.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			// View not created yet
			return;
		}

		// Associate the list with an adapter
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as context, item listener and context-menu listener, with a
			// row layout specific to this radio screen.
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93374);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Update existing adapter with new list
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Try to restore previous scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the row saved by savePlaybackPosition; 0 is used when nothing has been
			// saved yet.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Start auto-play if requested
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starting the requested track only while the service is stopped, or is paused
				// on another playlist, keeps it from interrupting a session already playing this
				// list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The requested index is consumed whether or not it played, so it cannot fire a
				// second time.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a requested index the first track plays only on a fresh launch.
				if (!autoPlayOnStart)
					return;
				// Example: a service paused on a different playlist passes the test, so track 0
				// starts; one paused on this playlist is left alone.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which stores listIndex, playerState and currentTrack for this activity
	 * alone.
	 */
	private static final String PREF_FILE_NAME = "com.pridetia.britishradio.AudioActivity";

	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		return (prefs);
	}

	/**
	 * Resolves the shuffle mode in priority order: the stored PLAYLIST_MODE preference, then the
	 * on-screen playlist's mode, then the service's, and SEQUENTIAL when none of these exist. A
	 * stored string that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String mode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		if (mode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		if (shuffleMode == null)
		{
			if (playlist != null)
				return (playlist.shuffleMode);
			if (audioService != null)
				return (audioService.getShuffleMode());
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (shuffleMode);
	}

	/**
	 * Reads only the on-screen playlist; with no playlist it reports OFF, which the repeat
	 * indicator then advances to ONE_TRACK.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		if (playlist != null)
			return (playlist.repeatMode);
		return (Playlist.RepeatMode.OFF);
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, which can be one and
	 * the same object, then stores it, so getPlaylistMode returns it first from then on. A null or
	 * empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Remember the shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously before returning.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Pushes the mode to the service through its setter rather than through its playlist, updates
	 * the local playlist and stores REPEAT_MODE in the same preference file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Remember the repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Reverses onStart: unbinds both services, unregisters the three receivers and nulls them so
	 * the next onStart registers fresh ones, and saves an expandable playlist unless the manager
	 * is already saving or expanding. Cached view references are dropped so later code looks them
	 * up again.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);
		cacheServiceBound = false;

		// Save any playlist changes in the current playlist
		if (playlistExpandable && !Radio93374_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			// cancel(true) may interrupt the running cache task; its loops also check isCancelled
			// between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from audio service
		if (serviceBound)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stop listening for notifications
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		// Clean up UI references
		trackTitleView = null;
		// With these null, setTrackTitle and the Stopped handler look the views up again, and
		// refreshPlaybackUi re-sends the title because trackTitleView is null.
		seekBar = null;

		// Hide any progress active indicator
		hideRefreshAction();
	}

	/**
	 * Cancels any track-info fetch and drops the pending item and the service reference before the
	 * superclass teardown.
	 */
	@Override protected void onDestroy()
	{
		// Stop any pending asynchronous task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Clean up references
		audioService = null;

		super.onDestroy();
	}

	@Override public void onDelayedAdLoad()
	{
		// Reload the ad
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Activity request code for the system write-settings screen; it differs from the permission
	 * request codes 1 to 3 handled in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog: the progress dialog starts the fetch in onPrepareDialog,
	 * and the info dialog displays the stored trackInfo fields.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_PROGRESS_DIALOG = 3;

	/**
	 * Creates each managed dialog once; the platform then reuses it and calls onPrepareDialog
	 * before each showing until removeDialog discards it.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override public void onClick(DialogInterface dialogInterface, int which)
								{
									// Clearing the flag on OK or cancel makes the saved state and
									// the next onCreate treat the dialog as closed.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override public void onCancel(DialogInterface dialogInterface)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				break;
			case AUDIO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the wait stops the fetch and discards the dialog, so the next
						// request recreates it and onPrepareDialog starts a fresh fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(AUDIO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
		}
		return (dialog);
	}

	/**
	 * Text shown in the info dialog; showTrackInfo fills these and onSaveInstanceState carries
	 * them across recreation. A null or empty value hides that section together with its heading
	 * and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * For the info dialog, copies the trackInfo fields into the view, showing each section only
	 * when its text is non-empty. For the progress dialog this is where the fetch begins: a task
	 * is picked by item kind, and the fetch listeners and the asset-failure path pass their result
	 * to showTrackInfo, which removes the progress dialog and shows the info dialog.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A null or empty title shows the track_has_no_title string instead of a blank
					// field.
					boolean blank = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0);
					textView.setText(blank ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, so it runs after the
						// dialog has laid out the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
								{
									@Override public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == AUDIO_PROGRESS_DIALOG)
		{
			if (pendingTrackItem != null)
			{
				// Get track info
				final AudioItem trackItem = pendingTrackItem;
				// Live streams get server metadata from StreamMetadataTask; other items get their
				// tags from an asset or stream info task instead.
				if (trackItem.type.isLiveStream())
				{
					// isNewBadHtml is false when the stream uri is null or equals lastBadHtml, and
					// then the metadata fetch is skipped and the item is shown with
					// ShoutcastInfo.empty(). The listener stores any badHtml it receives, so the
					// outcome of this test can change after a fetch.
					final boolean haveShoutcastInfo = !isNewBadHtml(trackItem.uri);

					if (!haveShoutcastInfo)
					{
						// Save the item so its info can be shown when the task is finished
						pendingTrackItem = trackItem;

						// Create task completion callback handler
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
							{
								@Override public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml)
								{
									if (badHtml != null)
										lastBadHtml = badHtml;
									// Create track info dialog
									showTrackInfo(trackItem, shoutcastInfo);
								}
							};

						// Create task to asynchronously get shoutcast info
						StreamMetadataTask task = new StreamMetadataTask(listener);
						// Storing the task lets onDestroy and the progress dialog's cancel
						// listener stop it.
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
					else
						showTrackInfo(trackItem, ShoutcastInfo.empty());
				}
				else
				{
					// Save the item so its info can be shown when the task is finished
					pendingTrackItem = trackItem;

					// Create task completion callback handler
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override public void onTrackInfoLoaded(AudioItem details)
							{
								// A file shows its tags, with the item's description, and its
								// title when the tags hold none.
								if (details != null)
								{
									if ((details.title == null) || (details.title.length() == 0))
										details.title = trackItem.title;
									details.description = trackItem.description;
								}
								// Example: tags with an empty title keep the item's title, and the
								// description always comes from the item; a null result shows the
								// item itself.
								showTrackInfo((details != null) ? details : trackItem, ShoutcastInfo.empty());
							}
						};

					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							// Build the asset path inside the playlist folder
							String assetPath = trackItem.uri;
							// Asset uris are relative to the playlist folder: folder "f" with uri
							// "a.mp3" opens "f/a.mp3"; a null or empty folder opens the uri as it
							// is.
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(descriptor);
						}
						catch (IOException e)
						{
							// Asset not available
							e.printStackTrace();
							// When the asset cannot be opened, the pending state is cleared and
							// the item's own fields are shown, posted to the handler so the dialog
							// change runs after this onPrepareDialog call returns.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override public void run()
										{
											showTrackInfo(trackItem, ShoutcastInfo.empty());
										}
									});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so a posted runnable swaps the
				// progress dialog for the info dialog showing the stored fields.
				if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override public void run()
							{
								// No track info available
								removeDialog(AUDIO_PROGRESS_DIALOG);
								showDialog(TRACK_INFO_DIALOG);
							}
						});
				}
			}
		}
	}

	/**
	 * Inflates the radio menu, pins the share item to the bar when sharing is shown, and keeps the
	 * refresh item only when needRefreshAction is set. refreshMenuItem is captured here because
	 * updateRefreshMenuItem may have run before the menu existed and left progressStartPending
	 * set; that pending progress starts now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				updateRefreshMenuItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;

		switch (item.getItemId())
		{
			default:
				consumed = false;
				break;
			// Builds the share text: the service's now-playing text when it has a current track,
			// plus that item's uri when it is remote; else the on-screen current item; else a
			// fallback naming the accent color. Example: now-playing "X" on a remote item with uri
			// u gives the listening_to text for "X", a space, then u.
			case R.id.share:
				{
					// Get currently playing text
					String shareText = "";
					if ((audioService != null) && audioService.hasCurrentTrack())
					{
						String title = audioService.getNowPlayingText();
						// The no_track placeholder is left out, so a share never names it as the
						// title.
						if ((title != null) && (title.length() > 0) &&
								!title.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.isRemote())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += currentItem.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						shareText = getNowPlayingText(playlist.getCurrentItem());
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));

					// Share the text
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);

					// Start the share activity
					startActivity(intent);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the list position before the list is replaced, then expands again from
			// resources; the progress shows until PLAYLIST_EXPANDED or an expand error arrives.
			case R.id.refresh:
				consumed = true;
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Shuffle choices apply the mode but leave consumed false, so the superclass handler
			// also receives the item.
			case R.id.shuffle_mode_off:
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // "Shuffle off"
				break;
			case R.id.shuffle_mode_on:
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // "Shuffle on"
				break;
			// Repeat choices act only when a playlist exists; without one they go on to the
			// superclass.
			case R.id.repeat_mode_off:
				consumed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null); // "No repeat"
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				consumed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // "Repeat current"
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				consumed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // "Repeat all"
					consumed = true;
				}
				break;
			case R.id.stop:
				consumed = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
		}

		if (!consumed)
			consumed = super.onOptionsItemSelected(item);

		return (consumed);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as intents built from its own action strings
	 * and class, and do nothing while no service is bound. Previous and next go to the service
	 * only while it holds this playlist; otherwise they just move the on-screen selection and
	 * redraw the list.
	 */
	@Override public void onClick(View view)
	{
		if (view != null)
		{
			if (view.getId() == R.id.play)
			{
				// Handing the playlist to the service before the intent makes TRACK_INDEX refer to
				// this list; the index is the playlist's current one, or 0 without a playlist.
				if (audioService != null)
				{
					// Set player type and start playing
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", RADIO_PLAYER);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause)
			{
				// Pause playback
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.stop)
			{
				// Stop playback
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.prev)
			{
				// Skip to previous track
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (view.getId() == R.id.next)
			{
				// Skip to next track
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (view.getId() == R.id.indicator_shuffle)
			{
				// Toggles from the resolved current mode: SEQUENTIAL becomes SHUFFLE, and any
				// other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (view.getId() == R.id.indicator_repeat)
			{
				// Toggle repeat options
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// announcing the new mode in a toast.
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
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position becomes the current track and starts
	 * playing.
	 */
	@Override public void onItemClick(int iTrack)
	{
		if (iTrack < 0)
			return;

		// Start playing the selected track as the active player
		playTrack(iTrack);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action and the track index as its item id, which
	 * onContextItemSelected decodes. The ringtone entry also requires telephony, and setAsRingtone
	 * repeats that check.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, int iTrack)
	{
		if ((playlist == null) || !playlist.isValidIndex(iTrack))
			return;

		AudioItem item = playlist.getItem(iTrack);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_RADIO_ITEM_INFO, iTrack, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// No item selected, so just use plain header
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony())
			menu.add(MENU_GROUP_RINGTONE, iTrack, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(MENU_GROUP_NOTIFICATION, iTrack, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(MENU_GROUP_ALARM, iTrack, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(MENU_GROUP_SHARE, iTrack, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the group as the action and the item id as the track index; id -1 and unknown groups
	 * go to the superclass, and a handled group returns true even when its conditions fail.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return (super.onContextItemSelected(item));

		// Play, cache, share, etc. selected list track
		Intent intent = null;
		switch (item.getGroupId())
		{
			case MENU_GROUP_RADIO_ITEM_INFO:
				if (playlist != null)
				{
					// Show the track info in a dialog
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();

						// Show the track info
						pendingTrackItem = selectedItem;
						// Info is shown by setting the pending item and opening the progress
						// dialog; onPrepareDialog then starts the matching fetch.
						showDialog(AUDIO_PROGRESS_DIALOG);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					// Setting a sound takes two permissions in sequence: write-settings first,
					// through the system settings screen when canWriteSettings is false, then
					// external storage, after which setAsRingtone runs. onActivityResult continues
					// the chain after the settings screen.
					if (canWriteSettings())
						requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_CODE_SET_ALARM, position);
					else
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Get currently playing text
							String shareText = getNowPlayingText(selectedItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));

							// Share the text
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_GROUP_CACHE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						// Only downloadable items that are not live streams are cached; with the
						// cache service bound the call is direct, otherwise an intent starts the
						// service to download without auto-play.
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Start downloading the selected item
							if (audioCacheService != null)
								audioCacheService.downloadFile(selectedItem.uri);
							else
							{
								intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_ENQUEUE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Create play intent to send as extra
							int requestedPlayCode = RequestCodes.next();
							Playlist startingPlaylist = playlist;
							String startingTitle = selectedItem.title;
							Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", RADIO_PLAYER);
							if (startingPlaylist != null)
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", startingPlaylist.id);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio93374_PlaylistManager.getActionPrefix());
							if ((startingTitle != null) && !startingTitle.isEmpty())
								playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", startingTitle);
							// The nested load intent names PLAYLIST_FILENAME, the same file
							// savePlaylist and expandPlaylist write.
							Intent loadIntent = Radio93374_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playNowIntent =
									PendingIntent.getService(this, requestedPlayCode, playIntent, 0);

							if (playNowIntent != null)
							{
								// Start downloading and play the selected item
								if (audioCacheService != null)
									audioCacheService.startDownload(selectedItem.uri, false, true, playNowIntent);
								else
								{
									intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playNowIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_CANCEL:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
							audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case MENU_GROUP_CACHE_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(selectedItem.uri);
							else
							{
								intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_RESET_PROGRESS:
				{
					// Reset progress if warranted
					boolean notify = false;
					if ((audioService != null) && (playlist != null))
					{
						// If the row is the current track of the playlist the service holds,
						// playback is stopped with auto-play off before its progress is zeroed;
						// otherwise only the stored progress is reset, which needs the cache
						// service. The list is redrawn only when something was reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Reset current item to beginning
							audioService.playerType = RADIO_PLAYER;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							notify = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							notify = true;
						}

						if (notify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_RESUME:
			case MENU_GROUP_PLAY:
				// Play the selected track
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				// Pause the current track
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds; for any other row the choice has no effect.
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				// Stop the current track
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				return (super.onContextItemSelected(item));
		}

		return (true);
	}

	/**
	 * Group ids serve as action codes in onContextItemSelected, so they must stay distinct from
	 * one another.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_RADIO_ITEM_INFO = 6;
	private static final int MENU_GROUP_ENQUEUE = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_RESUME = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * File the manager loads, saves and expands into; the same name goes into every manager intent
	 * and into the enqueue load intent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio93374_playlist.json";

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Updates the controls from service broadcasts only while the service holds this screen's
	 * playlist; broadcasts arriving while it holds another playlist are dropped before the action
	 * is examined.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override public void onReceive(Context context, final Intent intent)
		{
			// Make sure we're still watching the same playlist
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				// Playlist does not match relevant actions, so ignore the rest
				return;
			}

			// Process relevant broadcasts
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state from the intent
				String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Update the state UI
				switch (state)
				{
					// Stopped resets the bar and time to zero, stops the blink with the time left
					// visible, and blanks the title unless it already shows the no_track
					// placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Playing redraws through refreshPlaybackUi, which also restarts the
					// one-second progress updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blink on the time text; the other states stop it and force
					// the text visible, because the timer can stop during a hidden phase.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
				}

				// Update the list row highlights
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn on every state change so the row highlights follow the
				// service.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar only the time text moves; a missing position extra reads as
				// 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
				{
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows the no_track placeholder; a non-empty one is blanked instead
				// while the service is stopped and the title is not already the placeholder.
				String currentText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if ((currentText == null) || (currentText.length() == 0))
					currentText = getString(R.string.no_track);
				else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					// Playback is stopped, so clear the status text
					currentText = "";
				}
				setTrackTitle(currentText);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// Display the error
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Self-rescheduling ticker: each run shows the service position and posts itself again 1000 ms
	 * later while the service is playing, so it ends on its own when playback does. It posts on
	 * the seek bar when one exists, otherwise on the time view; refreshPlaybackUi removes a queued
	 * copy before starting it, so only one chain runs.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Show the current position
					int position = audioService.getPosition();
					// A position of -1 displays "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Post the next update on a delay
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1 * 1000);
				}
				else
				{
					// Show the current position
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(formatTime(position));
					else
						setCurrentTimeText("0:00");

					// Post the next update on a delay
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1 * 1000);
				}
			}
		}
	};

	/**
	 * Permission request codes, one per sound type; they are also the values kept in
	 * pendingPermRequest and switched on after permission results.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer
	 * there is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Android 6.0 and above require permission to write system settings
			canWrite = Settings.System.canWrite(this);
		}
		else
			canWrite = true;

		return (canWrite);
	}

	/**
	 * showingTrackInfo marks the info dialog as open, pendingTrackItem is the item whose details
	 * are being fetched and trackInfoTask the running fetch. lastBadHtml is volatile, so a write
	 * on one thread is seen by reads on another.
	 */
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Clears the pending fetch at once, then does all view work in a runnable posted to the
	 * handler; without a handler nothing is shown. The runnable copies the item and its metadata
	 * into the trackInfo fields and swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
	{
		// No longer waiting for results
		trackInfoTask = null;
		pendingTrackItem = null;

		// Create the dialog from the main thread
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override public void run()
					{
						// No longer waiting for results
						removeDialog(AUDIO_PROGRESS_DIALOG);

						// Format the track info
						String shoutcastInfoText;
						// The comparison is by reference, so only the exact instance returned by
						// ShoutcastInfo.empty() counts as having no metadata.
						if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
						{
						    String lineSeparator = System.getProperty("line.separator");

							// Get the track title including the station name
							String trackTitle;
							// Example: station title "S" with song title "T" gives S, two line
							// separators, then T; an empty song title leaves just S.
							if (shoutcastInfo.getSongTitle().length() > 0)
								trackTitle = trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
							else
								trackTitle = trackItem.title;
							trackInfoTitle = trackTitle;

							// Shoutcast info available
							shoutcastInfoText = getString(shoutcastInfo.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline) + lineSeparator +
									getString(R.string.metadata_current_listeners,
											shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
									getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						}
						else
						{
							trackInfoTitle = trackItem.title;
							shoutcastInfoText = "";
						}
						// Holds the status line, offline when status is 0 and online otherwise,
						// followed by the listener, peak, maximum and bitrate lines; it is empty
						// without metadata, which hides that section.
						trackInfoShoutcast = shoutcastInfoText;
						// Artist, album and year are the item's own: a file's tags, none for a stream
						trackInfoArtist = trackItem.artist;
						trackInfoAlbum = trackItem.album;
						trackInfoYear = trackItem.year;
						trackInfoDescription = trackItem.description;
						// The scroll starts at the top for each newly shown item; only a recreated
						// activity restores a saved offset.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewBadHtml(trackItem.uri);
					}
				});
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean isNew = (html != null) && !html.equals(lastBadHtml);
		return (isNew);
	}

	/**
	 * Builds the share text for one item: its title with any artist, album and year in
	 * parentheses, separated by commas, followed by the uri for remote items; an item without a
	 * title falls back to its uri. Example: title "Song", artist "A", no album, year "1999",
	 * remote uri u gives "Song (A, 1999) u", wrapped in the listening_to string. A null item still
	 * yields that string around empty text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				// Append any available details in parentheses
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += item.artist;
						if (hasAlbum)
							details += ", " + item.album;
						if (hasYear)
							details += ", " + item.year;
					}
					else if (hasAlbum)
					{
						details += item.album;
						if (hasYear)
							details += ", " + item.year;
					}
					else if (hasYear)
						details += item.year;
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				text = item.uri;
		}
		return (getString(R.string.listening_to, text));
	}

	/**
	 * When the activity returns from the background, an expandable playlist is refreshed by the
	 * manager's stored status: EXPANDED expands again, SAVED reloads with the 24-hour limit, and
	 * any other status leaves the list as it is.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93374_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Playlist previously expanded, so expand it again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Playlist previously saved, so load it again
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Parallel resource arrays describing the tracks; Playlist.isExpandable reads the types and
	 * files, while the local build and the expand request use all four.
	 */
	private static final int RES_TRACK_FILES = R.array.Radio93374_track_files;
	private static final int RES_TRACK_TITLES = R.array.Radio93374_track_titles;
	private static final int RES_TRACK_DESCRIPTIONS = R.array.Radio93374_track_descriptions;
	private static final int RES_TRACK_TYPES = R.array.Radio93374_track_types;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * progressStartPending records that refresh progress was requested before the menu item
	 * existed; onCreateOptionsMenu starts it later, and it is saved across recreation.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean progressStartPending;

	/**
	 * Installs playlists produced by the manager service. On load or expand it notes whether the
	 * service held no playlist or this same one, carries the current repeat and shuffle modes into
	 * the new list, syncs it to the service and rebuilds the adapter. A loaded list is saved again
	 * at once, and a missing saved file leads to a full expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean servicePlaylistMatched;
			Playlist.RepeatMode oldRepeatMode;
			Playlist.ShuffleMode oldShuffleMode;
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because afterwards the comparison would be
				// made against the new list.
				servicePlaylistMatched = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap for the same reason; getPlaylistMode still
				// prefers the stored preference.
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio93374_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Force in current repeat/shuffle mode in case it changed while the playlist was loading
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Keep the service in sync with the new playlist
					syncServicePlaylist(playlist);

					// Update the playlist adapter
					setupAdapter();

					// Save changes to permanent file to prevent expensive reload
					savePlaylist();

					// Put back playlist if warranted
					if (servicePlaylistMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER;
					}
					refreshPlaybackUi();

					// Blink the time while paused
					if ((audioService != null) &&
							isPlayingCurrentPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				servicePlaylistMatched = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio93374_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Force in current repeat/shuffle mode in case it changed while the playlist was loading
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Keep the service in sync with the new playlist
					syncServicePlaylist(playlist);

					// Update the playlist adapter
					setupAdapter();

					// Put back playlist if warranted
					if (servicePlaylistMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER;
					}
				}

				// Hide any progress active indicator
				hideRefreshAction();
			}
			else if ("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93374.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status code if delivered
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				// A missing STATUS extra leaves the error ignored; only an expand error needs
				// action here, hiding the refresh progress. An unknown status name makes valueOf
				// throw.
				if (statusString != null)
				{
					// Take different action based on the status
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected. If the
	 * service holds a list that does not match the playlist field and is not the same list as
	 * newPlaylist, it returns without touching the service. Otherwise the current index comes from
	 * the service's list, or, when that index does not point at the service's current item, from a
	 * search of the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))

				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's list says index 3 but its current item is elsewhere,
					// so the new list is searched with indexOf and then indexOfUri; with no
					// current item the index becomes -1.
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// isValidIndex guards setCurrentIndex, so an index of -1 or one past the end of the
					// new list leaves the new playlist's current index untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the new list before the service
				// takes it; with no service playlist both the search and this copy are skipped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER;
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with current playback. Its activity field must be set before execute;
	 * onPostExecute redraws the list only when something changed and the task was not cancelled.
	 */
	final class TrackCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio93374 activity;

		@Override protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When isCacheEnabled returns false, every file check below is false, so cached
				// flags are cleared and DOWNLOADED records are reset to NONE.
				boolean useSharedStorage = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Set cache status for each item in the current playlist based on external state
				if (activity.audioService != null)
				{
					boolean samePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead, so
					// no row here counts as current.
					AudioItem currentItem = (samePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					changed = false;
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean samePlayerCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached record whose file is gone loses its flag; a DOWNLOADED
								// record becomes cached when its file exists, or falls back to
								// NONE.
								if (cacheItem.cached)
								{
									// Validate pinned file
									boolean fileExists = (useSharedStorage && isCachedFile(activity, url));
									if (!fileExists)
									{
										// Clear flag
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								{
									// Validate downloaded file if current state shows download is complete
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cached = (useSharedStorage && isCachedFile(activity, url));
										if (cached)
											activity.audioCacheService.setItemFlag(url, true);
										else
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								// Handle queued or playing state
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only with auto-download on and never
								// for live streams; a PLAYING or STREAMING record that is not this
								// playlist's current item is reset to STOPPED.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Download the queued item
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									if (!samePlaylistPlaying || !samePlayerCurrentItem)
									{
										// Reset playing item cache state
										// It is potentially orphaned because it's no longer the current item
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Show the current item as streaming or playing
							if (samePlaylistPlaying && samePlayerCurrentItem)
							{
								// Update state of current item based on playback state
								if (activity.audioService.isPlaying())
								{
									// The current item is marked STREAMING or PLAYING while
									// playing and PAUSED while paused; these writes count as a
									// change, so the list redraws.
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Service not available, so only validate existing cache flags and states
					changed = false;
					// Without the service only the file checks run; playback states are left as
					// stored.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									// Clear flag if there's no matching cached file
									boolean fileExists = (useSharedStorage &&
											isCachedFile(activity, url));
									if (!fileExists)
									{
										// Clear flag
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Validate downloaded file
									boolean cached = (useSharedStorage &&
											isCachedFile(activity, url));
									if (cached)
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			return (changed);
		}

		/**
		 * True only when the cache service exists, the url is non-empty and the path the service
		 * maps it to exists as a file.
		 */
		private boolean isCachedFile(Radio93374 activity, String filePath)
		{
			boolean cached = ((activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
				new File(activity.audioCacheService.getFilePath(filePath)).exists());
			return (cached);
		}

		@Override protected void onCancelled()
		{
		}

		@Override protected void onPostExecute(Boolean changed)
		{
			// Refresh the list from the main thread if warranted
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Bound cache service, null until cacheConnection connects; callers start AudioCacheService by
	 * intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Stores the bound cache service, selects the shared "audio_cache.dat" record file, then calls
	 * mergeAndDelete with this screen's own "Radio93374_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Get service reference from binder
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;

			// Choose the file to use for cache management
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93374_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			playbackController = null;
		}
	};

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Created together with the activity on the main thread, so posted runnables run there;
	 * showTrackInfo and the dialog paths rely on this.
	 */
	private final Handler handler = new Handler();
	private int themeColor = -536870913;
	private int themeAccent = -536870913;
	private int toolbarColor;
	/**
	 * Color.WHITE means no accent chosen yet; onCreate then takes the global accent color.
	 */
	int accentColor = Color.WHITE;
	private int rotation = -1;
    /**
     * Blink phase: the next tick shows the time when true and hides it when false.
     */
    private boolean timeVisible = false;
	/**
	 * Track index requested through the AutoPlayTrack extra, -1 when none; consumed once by
	 * setupAdapter or the playback connection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, stores the service, redraws the controls and resumes the blink for a paused
	 * session on this playlist. It then reconciles playlists: a missing or empty service playlist
	 * receives ours, and an equal one replaces ours so both sides share one object and the adapter
	 * shows it. Finally it runs the pending auto-play check and clears the flag it used.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Get service reference from binder
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

			// Update button UI
			refreshPlaybackUi();
			if ((audioService != null) &&
					isPlayingCurrentPlaylist() &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Get the playlist if it's active and keep it synchronized with service
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Update the playlist
					playlist = servicePlaylist;
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// idle is true when the service is stopped or paused on a different playlist;
				// example: paused on this playlist gives idle false, so no auto-play starts, yet
				// the flag is still cleared.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (idle)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
			// bind again until onStop resets both.
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; the state handlers force it
	 * visible after stopping the timer, since it can stop on a hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private String formatTime(int milliseconds)
	{
		String timeString = TimeFormatter.format(milliseconds);
		return (timeString);
	}

	/**
	 * True when the service holds a playlist that isSameAs the one on screen, whatever its play
	 * state; most UI updates are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Selects the index in the playlist, then, if the adapter has an item there and the service is
	 * bound, gives the service the playlist with auto-play off and sends a play intent for that
	 * index. When not yet bound, the same intent is used to bind, so the connection callback
	 * follows; otherwise the controls redraw at once.
	 */
	private void playTrack(int itemIndex)
	{
		// Specify the track to play in the player
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
		if ((item != null) && (audioService != null))
		{
			// Make sure the service has the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER;
			audioService.setAutoPlay(false);

			// Send play intent to service
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// Force the track title view to be looked up again
			trackTitleView = null;

			// Bind so we can interact with the audio service
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Gives play and pause opposite visibility; pause shows only when playing and the service
	 * holds this playlist, so playback of another list leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show either play or pause depending on playback state
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state name and current index, in this activity's own preferences.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// Save the list position and playback state
			int iTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (iTrack == -1)
				iTrack = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", iTrack);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Remembers the request code and track so the later results know what to finish, then either
	 * asks for storage permission, through an explanation dialog when the platform suggests one,
	 * or, when it is already granted, sets the sound at once and clears the pending pair.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		// Process permission request for writing to external storage if required
		pendingPermRequest = requestCode;
		pendingPermTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Permission to access the external storage is not granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission again
			    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// OK reuses pendingPermRequest as the request code, so
								// onRequestPermissionsResult picks the right sound type.
								ActivityCompat.requestPermissions(Radio93374.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
								break;
							default:
								pendingPermRequest = -1;
								pendingPermTrack = -1;
								break;
						}
					}
				};
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermRequest = -1;
						pendingPermTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
				return;
			}

			// Let the system ask for the permission; the result arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission previously granted, so immediately proceed with dependent process
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermRequest = -1;
		pendingPermTrack = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; only
	 * BUTTON_POSITIVE goes ahead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create();
		builder.show();
	}

	/**
	 * Explains the need, then opens the system write-settings page for this package; the grant is
	 * not reported back directly, so onActivityResult checks canWriteSettings again.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position)
	{
		// Explain why the permission is needed before opening the system settings
		pendingPermRequest = requestCode;
		pendingPermTrack = position;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission to modify settings
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingPermRequest = -1;
							pendingPermTrack = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermRequest = -1;
					pendingPermTrack = -1;
				}
			};
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);

		// Wait for result of modify system settings permission request (another callback in onActivityResult)
	}

	/**
	 * After the settings page, a grant continues to the storage step with the remembered code and
	 * track, provided both are set; a refusal clears them. Every result is also passed to the
	 * superclass.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Process result from modify system settings request
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Permission was granted, so initiate dependent action
				if ((pendingPermRequest != -1) && (pendingPermTrack != -1))
					requestStoragePermission(pendingPermRequest, pendingPermTrack);
			}
			else
			{
				// Permissions weren't granted
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant for one of the three sound codes sets the remembered track as that sound type; an
	 * empty grantResults array counts as refused. The pending pair is cleared afterwards in every
	 * case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
													 int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Granted, so process the rest of this ringtone request
					setAsRingtone(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Granted, so process the rest of this notification sound request
					setAsRingtone(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Granted, so process the rest of this alarm sound request
					setAsRingtone(pendingPermTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Catch the rest at a higher level
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Now that permissions were processed, reset pending request info
		pendingPermRequest = -1;
		pendingPermTrack = -1;
	}

	private int pendingPermRequest = -1;
	private int pendingPermTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		boolean hasPhone;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		hasPhone = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return (hasPhone);
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
	 * another.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(resId);
		return (typeName);
	}

	/**
	 * Context-menu options: the ringtone, notification and alarm entries are off, and sharing is
	 * on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;

	/**
	 * Shows refresh progress by expanding the refresh item's action view; before the menu exists
	 * it only sets progressStartPending for onCreateOptionsMenu to act on.
	 */
	private void updateRefreshMenuItem()
	{
		// Check if the refresh menu item is available yet
		if (refreshMenuItem != null)
		{
			// Found it, so show its progress
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}

	/**
	 * Collapses the progress view if the item exists and always clears the pending flag, so a
	 * later menu creation does not start it again.
	 */
	private void hideRefreshAction()
	{
		// Check if the refresh menu item is available yet
		if (refreshMenuItem != null)
		{
			// Found it, so hide its progress
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for a ringtone a device with telephony. Only then does SetRingtoneService start with the
	 * item, its folder and the type; each other case shows a toast naming the problem.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Check that external storage is available
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState))
		{
			if (playlist != null)
			{
				// Get the selected track
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null)
				{
					// Check if we can set ringtone based on whether item is streaming
					if (item.type.isLiveStream())
					{
						// Can't use streams as ringtones
						Toast.makeText(Radio93374.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						// Set as ringtone, notification, or alarm sound
						Intent serviceIntent =
								new Intent(Radio93374.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
						return;
					}
					else
					{
						Toast.makeText(Radio93374.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else
				{
					// No item selected
					Toast.makeText(Radio93374.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// List not set up yet
				Toast.makeText(Radio93374.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Show warning message without leaving the list page
			Toast.makeText(Radio93374.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String statusText;
	private TextView trackTitleView;

	/**
	 * Does nothing unless the service holds this playlist. Otherwise it re-sends the title when
	 * the title view was dropped, shows the position or "0:00", restarts the one-second ticker
	 * while playing after removing any queued copy, and sets the play/pause buttons.
	 */
	private void refreshPlaybackUi()
	{
		// Update the UI
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// Update the status text if warranted
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Update the time progress UI
				int currentTime = audioService.getPosition();
				if (currentTime != -1)
					setCurrentTimeText(formatTime(currentTime));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1 * 1000);
					}
				}
			}
			else
			{
				// No track is selected
				setCurrentTimeText("0:00");
			}

			// Show the play or pause button depending on the state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Looks the time view up lazily and caches it; before the controls exist the call changes
	 * nothing.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * statusText keeps the text even when the view is missing, so it can be saved and restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private TextView currentTimeView;
	private SeekBar seekBar;
}
