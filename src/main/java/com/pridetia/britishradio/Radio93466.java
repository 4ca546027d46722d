package com.pridetia.britishradio;

import android.Manifest;
import android.app.Activity;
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

/**
 * The AudioListAdapter built in refreshList receives this activity, which is how list taps reach
 * onItemClick and context-menu requests reach onCreateContextMenu; the player buttons use onClick.
 */
public class Radio93466 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Returned as the analytics activity type and lower-cased into the event name, giving
     * "radio_event".
     */
    final static String ACTIVITY_TITLE = "Radio";
    /**
     * Name of the shared-preferences file read by getPrefs, holding PLAYLIST_MODE and REPEAT_MODE;
     * the list scroll position goes instead to the activity-private preferences from
     * getPreferences, so the two stores must not be confused.
     */
    final static String PREFS_NAME = "com.pridetia.britishradio.AudioActivity";
    /**
     * Playlist file name sent to the playlist manager with the load, save and expand requests, and
     * with the pending load intent built for cached playback.
     */
    final static String FILENAME = "Radio93466_playlist.json";

    // Need handler for callbacks to the UI thread
    private final Handler handler = new Handler();

    /**
     * Id of the managed progress dialog; showing it makes onPrepareDialog start the track-info
     * fetch, and showTrackInfo removes it again before showing DIALOG_TRACK_INFO.
     */
    private static final int MESSAGE_TRACK_INFO = 3;        // getting track info progress dialog

    /**
     * Id of the managed dialog that displays the fetched track fields; onCreateDialog inflates its
     * view and onPrepareDialog fills it in each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;         // track info dialog

    /**
     * Menu group ids compared in onContextItemSelected against MenuItem.getGroupId(); the item id
     * of each entry carries the playlist index it acts on.
     */
    private static final int CONTEXT_CACHE = 11;            // cache menu codes
    private static final int CONTEXT_UNCACHE = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;     // cancel download
    private static final int CONTEXT_PLAY = 14;             // play item from context menu
    private static final int CONTEXT_PLAY_INTERNAL = 15;    // play item from context menu
    private static final int CONTEXT_INTERNAL_PAUSE = 16;   // pause in-app player
    private static final int CONTEXT_INTERNAL_STOP = 17;    // stop in-app player
    private static final int CONTEXT_INTERNAL_RESTART = 18; // restart in-app player and reset cached item
    private static final int CONTEXT_REMOVE_CACHE = 19;     // remove from cache
    /**
     * Same value as the group id 6 used for the track-info entry in onCreateContextMenu, so that
     * entry reaches this case.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the other saved values use literal
     * keys, which must likewise be spelled the same on both sides.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Callback methods for creating parent/supportclass navigation lists
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme's accent color, whose color
     * name becomes the fallback share text.
     */
    int themeColor = -1;

    // Need lists/adapters which can be used on main or detail
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before playTrack
     * could set them as the current index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Pending sound request kept across the permission round trips: requestWriteSettings and
     * setAsMedia store it, onActivityResult replays it once write access is granted, and the
     * refusal and cancel paths and onRequestPermissionsResult reset both values to -1.
     */
    private int permissionRequestCode = -1;   // Hold request ID if user needs to authorize write access to ringtone
    private int permissionItemIndex = -1;     // Hold item index if user needs to authorize write access

    // Used for API 23+ permission requests
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These codes serve twice: setAsMedia maps them to RingtoneManager types, and they are passed
     * as permission request codes that onRequestPermissionsResult switches on.
     * REQUEST_WRITE_SETTINGS instead comes back through onActivityResult.
     */
    private static final int REQUEST_MEDIA_RINGTONE = 1;
    private static final int REQUEST_MEDIA_NOTIFICATION = 2;
    private static final int REQUEST_MEDIA_ALARM = 3;

    /**
     * Rotation of the default display, captured in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    // Service binding/start related fields
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers for state change notifications from audio service
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the resource arrays need expanding (Playlist.isExpandable); it gates the save in
     * onStop and the checks in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;         // Whether user needs to expand playlist
    /**
     * True only on a fresh launch that did not come from a notification; cleared once refreshList
     * or onServiceConnected has acted on it.
     */
    private boolean autoPlayOnStart;            // Whether to start playing after startup
    /**
     * Index read from the launching intent's AutoPlayTrack extra, -1 meaning none; it takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;             // Whether to start playing a specific track
    /**
     * True while the track-info dialog is open; it is saved across recreation, and when set,
     * onCreate requests the saved playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Consumed by onCreateOptionsMenu, which starts the animation once refreshMenuItem exists; it
     * is also saved in the instance state.
     */
    private boolean startProgressWhenReady;     // Keep track if request to startRefreshAnimation() comes before actionbar ready

    private MenuItem refreshMenuItem;           // Animated while the playlist is being expanded

    /**
     * Playlist shown in the list; builds in onCreate and manager broadcasts replace it, and after
     * onServiceConnected or mergeServicePlaylist it can be the very instance the service plays, so
     * index changes on one show in the other.
     */
    private Playlist currentPlaylist;

    /**
     * Set when a bind is requested and cleared together with serviceBound in onStop; onStart skips
     * binding while either flag is set.
     */
    private boolean serviceBinding;
    /**
     * Set true when a non-configuration instance is retained for a configuration change, and false
     * again in each onPause.
     */
    private boolean retaining;

    private int toolbarColor;                   // Background color of the media controls

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncer cacheTask;

    // Handle audio service binding

    final private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each successful bind: it takes the service object, syncs the UI, restarts the
        // paused blink, reconciles the two playlists and finally performs any pending auto-play.
        // The null checks below cover a null result from serviceRef.get().
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
            // Because we have bound to an explicit service that is running in our own process, we can cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that we're connected to the service sync up the UI
            updatePlayerUi();

            // After rotation if playing flash the timer to let user know if paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null) blinkTimer.start();

            // Check if already playing, if so update ui with current playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: a service with no or an empty playlist receives this one; a service
                // already holding the same list has its instance adopted, so activity and service
                // share one object and the adapter shows the service's current index; a service on
                // another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist); // service is new, add playlist to it
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // As when the list is refreshed, only a stopped service, or one paused on another
                // list, is started
                boolean isThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same list gives false, so a rebind after
                // rotation does not restart a track the user paused; a stopped service, or one
                // paused on another list, gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && isThisPlaylist == false);

                // If media explicitly selected auto play it
                if (autoPlayTrack >= 0) {
                    // The explicit track wins over autoPlayOnStart, and both are cleared even when
                    // playback is not allowed, so a later rebind does not try again.
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {

                    // If we're automatically starting playback after initialization, start the playback of the first track
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        // Only clears the flag; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * Set while the cache service is connected; onStop clears it after unbinding.
     */
    private boolean cacheBound;

    /**
     * Bound in each onStart and unbound in each onStop; on every connection it selects
     * "audio_cache.dat" and then merges "Radio93466_cache.dat" into the cache service, in that
     * order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93466_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) { cacheBound = false;
            cacheSession = null;
        }
    };

    // Components needed to update player UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Kept by setTrackTitle and saved under KEY_STATUS_TEXT so the title line can be restored
     * after recreation; AudioServiceReceiver also compares it with the no-track text.
     */
    private String statusText; // Store current status text for track title in case it needs to be restored
    private TextView timeCurrentView;
    /**
     * Each tick toggles the elapsed-time view; blinkVisible starts false, so the first tick hides
     * the view, the second shows it, and so on. Code that stops the timer sets the view VISIBLE
     * itself so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable ()
    {
        public void run () {
            if (timeCurrentView != null) {
                if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Polls the service position once a second: it writes the formatted time, and the seek bar
     * when present, then reposts itself only while the service is playing, so the chain ends by
     * itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) { // Use seekbar to display current position if visible
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
            }
            else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) setTimeText(TimeFormatter.format(currentPosition));
                else setTimeText("0:00");

                if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Sets up views, restores saved state, reads the auto-play extras and then either builds the
     * playlist at once or asks the playlist manager for it; neither the options menu nor the
     * services exist yet, so animation and playback are deferred through flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93466_activity_title);

        // Inflate the media controls
        ViewStub mediaStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; NO_ID leaves the inflated root with
        // the id it has in that layout, and the stub is hidden only if nothing was inflated.
        if (mediaStub != null) {

            // Inflate playback mediaStub
            mediaStub.setLayoutResource(R.layout.radio_controls);
            mediaStub.setInflatedId(View.NO_ID);
            View inflated = mediaStub.inflate();

            if (inflated == null) mediaStub.setVisibility(View.GONE);
        }

        // The buttons live in the inflated controls, so they are looked up only after inflation; a
        // missing button is simply skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Setup list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = ThemeColors.getAccentColor(this);

        // Whether track info was being shown or fetched before restart
        boolean infoPending;

        // Load saved data
        if (savedInstanceState != null) {
            // infoPending becomes true when the dialog was open or a fetch was under way (a saved
            // GettingTrackInfo item), which changes the playlist load below.
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) infoPending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTrackTitle also stores statusText again, so the restored title survives a further
            // recreation.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else infoPending = false;

        // Check intent for presence of track number to play
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The extra is honored only on a fresh start; after recreation getIntent still returns
            // the same intent, and reading it again would restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch gives true; a launch from the notification or a recreation
        // after rotation gives false, leaving the current playback alone.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Load playlist in background and update on callback - need to check if playlist manager is already loading playlist
        if (Radio93466_PlaylistManager.isLoading(this) == false) {
            // Check audio URIs in string arrays and offer to expand if missing
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93466_track_types, R.array.Radio93466_track_files);

            if (playlistExpandable) {

                // Offer refresh action, but also just try loading saved playlist
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a normal start accepts a saved playlist up to a day
                // old, while with the info dialog open or a fetch pending the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !infoPending ? 86400000L : 0L);
            }
            else {
                // Create playlist now if all URIs specified in resource array
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path as the one expandPlaylist gives its builder.
                builder.path = "Radio93466/radio_playlist_461289_504518_93466";
                builder = builder.withResources(this, R.array.Radio93466_track_files,
                        R.array.Radio93466_track_titles, R.array.Radio93466_track_descriptions, R.array.Radio93466_track_types);

                // Shuffle comes from getPlaylistMode and repeat starts OFF, the same settings the
                // manager broadcasts apply to a new playlist.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the list can be filled at once; if the service is not
                // yet connected, auto-play waits and onServiceConnected performs it.
                currentPlaylist = builder.build(); // build playlist!
                refreshList(); // update the list!!
            }
        }
        else {
            // Playlist manager is already busy, check whether a refresh option is needed
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; otherwise the flags restored from the bundle
                // stand. If the manager is mid-expansion, the refresh animation starts now or
                // waits for the menu.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93466_track_types, R.array.Radio93466_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio93466_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // key events should now control music volume

        // Set up ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Track ordinal of display rotation we're using
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to resolve the text color from the toolbar theme.
        applyThemeColors(-1); // Apply theme colors
    }

    /**
     * Binds the audio service unless it is bound or binding, binds the cache service, registers
     * the three local receivers and refreshes the player UI; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 3 travel in the bind intent, BIND_AUTO_CREATE
            // creates the service if needed, and audioServiceConnection receives the result.
            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE); // Also creates service
        }
        // Unlike the audio bind this one has no guard, so it depends on onStop unbinding it every
        // time.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered only when null, and onStop unregisters and nulls them, so
            // each start-stop cycle registers each receiver once.
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register the broadcast receivers
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Play list maintenance notifications
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Check if we're already playing
        updatePlayerUi();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Save list position and playlist state
        savePosition();

        // See if we're being replaced or just terminated
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both services,
     * unregisters the receivers, stops the timer chains and drops cached view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding; an expansion from
        // expandPlaylist asks the manager to save afterwards anyway.
        if (playlistExpandable && !Radio93466_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel cache sync
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;

        // Unregister the broadcast receivers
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

        // Stop the progress updates and the blinking; onStart and onServiceConnected restart them
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clear view references
        trackTitleView = null;
        // These views are looked up again on next use, for example by setTrackTitle and by the
        // Stopped branch of AudioServiceReceiver.
        seekBar = null;

        // Disable refresh/cancel actions
        stopRefreshAnimation();
    }

    /**
     * Writes the track-info state, the refresh flags and the status text that onCreate reads back;
     * each key here must match the one used there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (infoItem != null) savedState.putParcelable("GettingTrackInfo", infoItem);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo == true && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes to the activity-private preferences the first fully visible row, plus the playlist's
     * playback state name and current index. Example: an empty or scrolling list reports
     * NO_POSITION (-1), which is stored as 0.
     */
    private void savePosition() {
        // Store the first completely visible item so the list can be scrolled back to it

        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = (pos == RecyclerView.NO_POSITION) ? 0: pos;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);

                    // Store current playlist info to restore playback state
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Opened by name rather than per activity, so the modes stored here are read back by
     * getPlaylistMode in any instance.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences(Radio93466.PREFS_NAME, Context.MODE_PRIVATE); }

    /**
     * Resolution order: the stored PLAYLIST_MODE, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. The stored string is written only by setShuffleMode with
     * mode.name(), so valueOf matches it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode != null) return shuffleMode;

        // Look for last set shuffleMode
        if (currentPlaylist != null) shuffleMode = currentPlaylist.shuffleMode;
        else if (audioService != null) shuffleMode = audioService.getShuffleMode();
        else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * True when the service holds the same list as ours by Playlist.isSameAs, whether or not it is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && currentPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();

            if (currentPlaylist.isSameAs(service_playlist)) return true;
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime check for system settings, so write access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
        // phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands our playlist to the service and starts it with the play action, the current index (0
     * when there is no playlist) and player type 3.
     */
    private void onClickPlay() {
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);

            audioService.playerType = 3;
            Intent listIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            listIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (currentPlaylist == null) ? 0 : currentPlaylist.getCurrentIndex());
            listIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            startService(listIntent);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause and stop go through startService with the service's own action strings rather than
     * direct calls on the service object.
     */
    private void onClickPause() {
        if (audioService != null) {
            Intent listIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(listIntent);
        }
    }

    private void onClickStop() {
        if (audioService != null) {
            Intent listIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(listIntent);
        }
    }

    private void onClickPrev() {
        // Let the service move to the previous track if it plays this list, otherwise just move the selection
        if (isPlayingThisPlaylist()) {
            Intent listIntent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
            startService(listIntent);
        }
        else if (currentPlaylist != null) {
            // Only the selection moves; the list is redrawn so the new current row shows.
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) adapter.notifyDataSetChanged();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void onClickNext() {
        // Let the service move to the next track if it plays this list, otherwise just move the selection
        if (isPlayingThisPlaylist()) {
            Intent listIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(listIntent);
        }
        else if (currentPlaylist != null) {
            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) adapter.notifyDataSetChanged();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches by view id; ids without a branch are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                onClickPlay();
            }
            else if (id == R.id.pause) {
                onClickPause();
            }
            else if (id == R.id.stop) {
                onClickStop();
            }
            else if (id == R.id.prev) {
                onClickPrev();
            }
            else if (id == R.id.next) {
                onClickNext();
             }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the mode reads as
                // OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    // Sets the current tracks/playlist shuffle mode, and shows message to user
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        // Updates our playlist, the service's playlist (which may be the same object) and the
        // stored PLAYLIST_MODE, so later builds through getPlaylistMode use it too; a null or
        // empty message shows no toast.
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Sets the current tracks/playlist repeat mode, and shows message to user
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {

        // Update playlists and save
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        // The service is told through its own setter while our playlist's field is set directly,
        // and the mode is also stored under REPEAT_MODE.
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    // Updates UI if player is alive and we are playing this list, called from BroadcastReceiver and UI events
    private void updatePlayerUi() {
        // Nothing is updated unless the service plays this list, so playback from another screen
        // never changes these controls.
        if (audioService == null || isPlayingThisPlaylist() == false) return;

        // Update track title and progress bar/position
        if (audioService.hasCurrentTrack() == true) {
            // The title is fetched only when the view reference was cleared, as playTrack and
            // onStop do; otherwise the NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
            if (trackTitleView == null) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1) setTimeText(TimeFormatter.format(currentPosition));
            else setTimeText("0:00");

            if (audioService.isPlaying() == true && timeCurrentView != null) {
                // A pending update is removed first, so only one chain of updates runs
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
        else setTimeText("0:00");

        boolean isPlaying = audioService.isPlaying();
        updateControls(isPlaying);
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int radioType) {
        int resStringId = -1;
        switch (radioType) {
            case RingtoneManager.TYPE_RINGTONE:
                resStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resStringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + radioType);
        }
        return getString(resStringId);
    }

    /**
     * Checks in order, stopping with a toast at the first failure: external storage mounted, a
     * playlist, a valid index, not a live stream, and telephony when a ringtone is asked for. The
     * work is then done by SetRingtoneService, given the item, the playlist folder and the type.
     */
    private void setAsSound(int playlistItemIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!mediaMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem ringtone = null;

            if (currentPlaylist.isValidIndex(playlistItemIndex))
                ringtone = currentPlaylist.getItem(playlistItemIndex);

            if (ringtone != null) {

                if (ringtone.type.isLiveStream() == true) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start a service to do the actual work of setting the sound
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", ringtone);
                svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(svcIntent);
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused for every message, with only its text
            // changed.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;
    private int textColor = 0xdfffffff;         // color of text
    private int secondaryTextColor = 0xdfffffff;

    /**
     * With -1 the text color comes from the toolbar theme's primary color and keeps its current
     * value when the theme attribute resolves to 0; any other value is used as given. The result
     * tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int newTextColor) {

        if (newTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                newTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));

                textColor = newTextColor;
            }
        }
        else textColor = newTextColor;

        // Update secondary text color for readability
        secondaryTextColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(textColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(textColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(newTextColor);
    }

    private void updateControls(boolean isPlaying) {
        // Playback on another list counts as not playing. Play and pause replace each other, so
        // with both buttons found exactly one is visible.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        // Check if we already got reference to play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying == true)
                playButton.setVisibility(View.GONE);

            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying == true)
                pauseButton.setVisibility(View.VISIBLE);

            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Selects the track, then, if the adapter has an item there and the service is known, hands
     * over the playlist and starts it at that index. Without a bound connection the same intent is
     * used to bind and onServiceConnected updates the UI; otherwise the UI updates at once.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshList has set one.
        AudioItem playingItem = (adapter == null) ?
                null : adapter.getItem(trackIndex);

        if (playingItem != null && audioService != null) {
            // Tell service to play this list
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Explicitly start (or resume playing current track) AudioService
            Intent listIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            listIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(listIntent);

            // Reset UI references since they may change if service is destroyed while we are not updating it
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(listIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlayerUi();
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    // Builds the "listening to" text for a track: title with details, plus its link where applicable
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details in parentheses follow the title: artist first, then album and year, each
                // after ", ". Example: artist "A", no album and year "1999" give "Song (A, 1999)";
                // only album "B" gives "Song (B)"; none of the three leaves "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items add a space and their URI; an untitled item uses its URI alone.
                // Either way the text is inserted into the listening_to string.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Convenience methods for analytics

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93466_activity_title);
    }

    // Returns event name for this activity
    private static String getEventName() {
        return Radio93466.ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    // Load saved playlist
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read FILENAME if it is no older than maxAgeMillisecs; the reply
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent svcIntent = new Intent("com.pridetia.britishradio.Radio93466.PlaylistManager.action.LOAD", null,
                this, Radio93466_PlaylistManager.class);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", FILENAME);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(svcIntent);
    }

    /**
     * A builder with the path and modes, but without withResources, is placed in the manager's
     * static slot before the service starts, and the resource array ids travel as extras. The
     * manager is asked to save after expanding and replies with PLAYLIST_EXPANDED or an ERROR
     * status.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.pridetia.britishradio.Radio93466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93466_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93466/radio_playlist_461289_504518_93466";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio93466_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93466_track_files);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93466_track_titles);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93466_track_descriptions);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93466_track_types);

        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", FILENAME);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);
        // The animation starts now, or once the options menu exists.
        startRefreshAnimation();
    }

    // Creates or updates the adapter for the current playlist
    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist, while the saved
        // scroll index is applied each time. The auto-play checks mirror onServiceConnected and
        // run here only if the service is already connected.
        if (recyclerView == null) return;

        AudioListAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {

            // Use view layout which supports context menus
            adapter = new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio93466);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }

        // Get saved preference for current list item index and scroll there
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE); // savePosition() saves private preference, so match and scroll there

        if (prefs != null) {
            // Example: savePosition stored 12, so the list scrolls to row 12; with nothing stored
            // it scrolls to 0.
            int lastShowIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastShowIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isThisPlaylist == false))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                if (autoPlayOnStart == false) return;

                // Also play if previously playing different list
                boolean isThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                // If the service wasn't playing anything then start from beginning
                if (audioService.isStopped() || (audioService.isPaused() && isThisPlaylist == false))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * If the menu is not created yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean callLater = false;

        // Animate the refresh action, or remember to do it once the menu is ready
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
        else callLater = true;

        startProgressWhenReady = callLater;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * The current playlist is placed in the manager's static slot before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.pridetia.britishradio.Radio93466.PlaylistManager.action.SAVE", null,
                this, Radio93466_PlaylistManager.class);
        svcIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", FILENAME);

        // Hand the playlist to the manager for saving
        Radio93466_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(svcIntent);
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist playlist) {
        // Keeps the service on its track when a reloaded list replaces ours. When the service's
        // list no longer matches ours but is the same list as the new one, the service's current
        // item is found in the new list, by item and then by URI, and selected. Example: the
        // service plays an item that sits at index 6 in the new list, so index 6 becomes current.
        // A service on another list is left untouched.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) return;

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // If current track doesn't match service's track, try to find it
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem displayedTrack = audioService.getCurrentItem();

                        if (displayedTrack != null) {
                            serviceIndex = playlist.indexOf(displayedTrack);
                            if (serviceIndex == -1) serviceIndex = playlist.indexOfUri(displayedTrack.uri);
                        }
                        else serviceIndex = -1;
                    }

                    // Move selection to service's track
                    if (playlist.isValidIndex(serviceIndex)) playlist.setCurrentIndex(serviceIndex);
                }
                // The new playlist takes over the service's playback state and then replaces the
                // service's playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    // Build context menu for a list item
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        // Each entry's item id is the playlist index, and its group id picks the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. With
        // the flags as initialized, only track info (when the item exists) and share are added;
        // the ringtone entry also needs telephony.
        if (currentPlaylist == null || currentPlaylist.isValidIndex(id) == false) return;

        AudioItem item = currentPlaylist.getItem(id);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony()) menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled) menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled) menu.add(4, id, 0, R.string.audio_context_menu_share);
    }

    /**
     * Item id -1 goes to the superclass. Handled groups return true, and a group whose action is
     * disabled or cannot run breaks to the final return true, which still consumes the event;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id != -1) { // index of item
            int menuGroupId = menuItem.getGroupId();

            switch (menuGroupId) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case CONTEXT_TRACK_INFO:  // Show track info dialog for current playlist item
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(id);

                        if (item != null) {
                            boolean remote = item.type.isLiveStream();
                            infoItem = item;
                            showDialog(MESSAGE_TRACK_INFO);
                        }
                    }
                    break;
                // Write access to system settings is checked first, and setAsMedia then checks
                // storage permission, so setting a sound can take two consent steps.
                case 1: // Ask for settings permission if needed, then set as ringtone
                    if (ringtoneEnabled == false) break;

                    if (canWriteSettings()) setAsMedia(REQUEST_MEDIA_RINGTONE, id);
                    else requestWriteSettings(REQUEST_MEDIA_RINGTONE, id);
                    return true;

                case 2:
                    if (notificationEnabled == false) break;

                    if (canWriteSettings()) setAsMedia(REQUEST_MEDIA_NOTIFICATION, id);
                    else requestWriteSettings(REQUEST_MEDIA_NOTIFICATION, id);
                    return true;

                case 3:
                    if (alarmEnabled == false) break;

                    if (canWriteSettings()) setAsMedia(REQUEST_MEDIA_ALARM, id);
                    else requestWriteSettings(REQUEST_MEDIA_ALARM, id);
                    return true;

                case 4:
                    if (shareEnabled == false) break;

                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(id);
                        int resId = -1;

                        if (item != null) {
                            String shareText = buildTrackText(item);

                            // Falls back to a text naming the theme color when the built text is
                            // empty.
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to,
                                    ThemeColors.getColorName(this, themeColor));

                            // Sharing the item
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else resId = R.string.error_could_not_get_selected_item;
                        if (resId != -1) Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                    break;

                // Builds a pending play intent for this track, with the playlist id, manager
                // action prefix, title and a pending manager load intent, and hands it to the
                // cache service with the download. A bound cache service gets it directly with
                // autoPlay false and stream true; otherwise a DOWNLOAD intent with AUTOPLAY true
                // starts the service.
                case CONTEXT_CACHE:
                    if (currentPlaylist == null) break;

                    // Send intent to start service and download, play when done
                    AudioItem item = currentPlaylist.getItem(id);

                    if (item != null && item.isDownloadable() == true && item.type.isLiveStream() == false) {

                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents with equal intents and the same request code
                        // would be reused instead of created anew.
                        int requestCode = RequestCodes.next();

                        String mediaUri = item.uri;
                        Playlist playList = currentPlaylist;
                        String contentTitle = item.title;

                        Intent playService = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playService.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", id);
                        playService.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (playList != null) playService.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playList.id);
                        playService.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93466_PlaylistManager.getActionPrefix());
                        if (contentTitle != null && contentTitle.isEmpty() == false) playService.putExtra("com.pridetia.britishradio.extra.TITLE", contentTitle);

                        Intent playlistIntent = Radio93466_PlaylistManager.createLoadIntent(this, FILENAME);
                        playService.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playService, 0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                boolean autoPlay = false;
                                boolean stream = true;
                                cacheService.startDownload(mediaUri, autoPlay, stream, playIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    return true;

                // Asks the cache service to download the item without playing it afterwards; live
                // streams and items that are not downloadable are skipped.
                case CONTEXT_UNCACHE:
                    if (currentPlaylist == null) break;

                    // Send intent to start download
                    item = currentPlaylist.getItem(id);
                    String mediaUri;

                    if (item != null && item.isDownloadable() == true && item.type.isLiveStream() == false) {

                        if (cacheService != null) {
                            mediaUri = item.uri;

                            cacheService.downloadFile(mediaUri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            mediaUri = item.uri;
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", mediaUri);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one the case breaks.
                case CONTEXT_CACHE_CANCEL: // Asks audio cache service to cancel download
                    if (currentPlaylist == null || cacheService == null) break;

                    item = currentPlaylist.getItem(id);

                    if (item != null) {
                        mediaUri = item.uri;

                        cacheService.cancelDownload(mediaUri);
                    }
                    return true;

                case CONTEXT_PLAY: // Play item from context menu
                case CONTEXT_PLAY_INTERNAL:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                case CONTEXT_INTERNAL_PAUSE: // Do what main menu pause does
                    if (audioService == null || currentPlaylist == null) break;
                    boolean isThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isThisPlaylist && currentPlaylist.isCurrentIndex(id)) {

                        // Make sure controls get displayed
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseSvc = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseSvc);
                        return true;
                    }
                    break;

                case CONTEXT_INTERNAL_STOP: // Same as main menu stop
                    if (audioService == null || currentPlaylist == null) break;
                    boolean isThisPlaylist2 = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isThisPlaylist2 && currentPlaylist.isCurrentIndex(id)) {

                        // Make sure controls get displayed
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopSvc = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopSvc);
                        return true;
                    }
                    break;

                // For the current track of the playing list, playback stops and the cached
                // progress resets to 0; for another row only the progress resets, and only with a
                // bound cache service. The list is then redrawn to show the change.
                case CONTEXT_INTERNAL_RESTART:
                    if (audioService == null || currentPlaylist == null) break;

                    boolean success = false;
                    boolean isThisPlaylist3 = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isThisPlaylist3 && currentPlaylist.isCurrentIndex(id)) {
                        success = true;

                        // Make sure controls get displayed
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // Clear cache here
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUrl(id), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUrl(id), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;

                // Deletes through the bound service, or starts the service with a DELETE intent
                // when it is not bound.
                case CONTEXT_REMOVE_CACHE: // Delete the cached file

                    if (currentPlaylist == null) break;

                    item = currentPlaylist.getItem(id);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            mediaUri = item.uri;
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", mediaUri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Enable the sound and share entries of the context menu; the group handlers check them again
     * before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private CacheSession cacheSession;
    /**
     * Decides whether the options menu keeps the share item.
     */
    private boolean showShare = true;

    // Menu Handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefreshAction is set, and a pending animation
        // request is carried out here once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare == true) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set share icon for toolbar
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        refreshMenuItem = null;
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true) startRefreshAnimation();
        }
        else menu.removeItem(R.id.refresh);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { return super.onPrepareOptionsMenu(menu); }

    /**
     * Returns true for handled items; shuffle selections, repeat selections without a playlist and
     * unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // Shuffle entries set the mode without a toast and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                success = false;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else success = false;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else success = false;
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else success = false;
                break;

            // Shows the no-current-track message without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save list position and re-expand the playlist
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes from the service's now-playing text when it has a current track
            // (skipping the no-track text), plus the URI of a remote item; otherwise from the
            // current playlist item via buildTrackText; otherwise from the theme color name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote() == true) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += playingItem.uri;
                        }
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // Ask the service to stop playback
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            default:
                success = false;
        }
        if (success) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch and drops references; the services and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when the system write-settings screen returns: without access the pending request is
     * dropped, with access it is replayed, which may next ask for storage permission. The result
     * code itself is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int result,  Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {

                if (canWriteSettings() == false) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                else if (permissionRequestCode != -1 && permissionItemIndex != -1)
                    setAsMedia(permissionRequestCode, permissionItemIndex); // Remembered action, do it again
                break;
            }
        }
        super.onActivityResult(requestCode, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Track-info fields filled by showTrackInfo, saved across recreation and displayed by
     * onPrepareDialog; a null or empty field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Last bad HTML that couldn't be parsed
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, restored by a post in onPrepareDialog and reset to 0 for
     * each new result.
     */
    int infoScrollY;

    /**
     * Inflated in onCreateDialog and used by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog is first created.
     */
    private View infoDialogView;

    // Save info item and task in case we need to save and restore between rotation
    AudioItem infoItem;     // Item we're looking for info on
    /**
     * Cancelled by the progress dialog's cancel listener and in onDestroy; showTrackInfo clears it
     * when a result arrives.
     */
    TrackInfoTask infoTask; // Task retrieving the track info

    /**
     * Called with a fetch result from a task listener or from the asset error path; the UI work is
     * posted to the main-thread handler. It removes the progress dialog, fills the track fields
     * and shows the info dialog. Example: item title "Station" and song title "Tune" give
     * "Station", two line separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final AudioItem tags) {
        infoItem = null;
        infoTask = null;

        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(MESSAGE_TRACK_INFO);
                String shoutcastInfo = "";

                // Status, listener counts and bitrate are added one per line only when a non-empty
                // status result came back; otherwise the item title alone is used.
                if (result != null && result != ShoutcastInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    trackTitle = (result.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;

                    shoutcastInfo = (result.status != 0) ? getString(R.string.metadata_status_online) + lineSep
                            : getString(R.string.metadata_status_offline) + lineSep;

                    shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                    shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
                }
                else trackTitle = item.title;
                trackShoutcast = shoutcastInfo;

                // Artist, album and year come only from file tags; live streams pass null tags, so
                // these fields become empty strings.
                trackArtist = (tags != null) ? tags.artist : "";
                trackAlbum = (tags != null) ? tags.album : "";
                trackYear = (tags != null) ? tags.year : "";
                trackDescription = item.description;
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * A delayed ad load fills the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Set up content ads for activity
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Returns true unless the URI equals lastBadHtml, the value stored by the stream metadata
     * listener; a null URI gives false. lastBadHtml is volatile, so a write from that listener is
     * visible to later reads here.
     */
    private boolean isNewBadHtml(String originalUri) {

        String badHtml = lastBadHtml;
        if (originalUri != null) {
            return (originalUri.equals(badHtml) == false); // If we don't have good HTML go check server
        }
        return false;
    }

    // True if the cached file for an entry exists on disk
    private boolean hasCachedFile(String fileName) {
        // The item URI is used as the cache file name, mapped to a path by the cache service;
        // false without a bound cache service or with an empty name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Set ringtone/alarm/notification sound using WRITE_SETTINGS permission
     *
     * @param requestCode request code for setting sound type
     * @param itemIndex   index of item in current playlist to set sound to
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        // Remembers the request, then asks whether to open the system write-settings screen; OK
        // opens it for this package and the answer returns through onActivityResult with
        // REQUEST_WRITE_SETTINGS, while Cancel, any other button or dismissal forgets the request.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set ringtone/alarm/notification sound, might need WRITE_EXTERNAL_STORAGE permission
     *
     * @param requestCode request code for setting sound type
     * @param itemIndex   index of item to set sound to
     */
    private void setAsMedia(int requestCode, int itemIndex) {

        // Stores the request first, because the permission callbacks read permissionItemIndex.
        // Without storage permission it shows a rationale dialog or asks directly, passing
        // requestCode so onRequestPermissionsResult knows the sound type; with permission it sets
        // the sound at once and clears the request.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                //Yes button clicked
                                ActivityCompat.requestPermissions(Radio93466.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                //No button clicked
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showConfirmDialog(title, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return; // We'll get called back after permission granted/denied
        }
        else { // Permission has already been granted
            // REQUEST_WRITE_SETTINGS and unknown codes match no case, so nothing is set, but the
            // request is still cleared.
            switch (requestCode) {
                case REQUEST_MEDIA_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_MEDIA_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_MEDIA_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            // Reset permission request
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Empty or denied results set nothing; the pending request is cleared after any code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MEDIA_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_MEDIA_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case REQUEST_MEDIA_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * For the info dialog each section, heading, line and text, is shown only when its field is
     * non-empty; preparing the progress dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Prepare dialog
        switch (id) {
            case DIALOG_TRACK_INFO: { // fill in track info
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // A null or empty title shows the no-title text instead.
                        titleView.setText((trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistLabelView = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLabelLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
                        if (artistLabelLine != null) artistLabelLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
                        if (artistLabelLine != null) artistLabelLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumLabelView = infoDialogView.findViewById(R.id.album_heading);
                    View albumLabelLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumLabelView != null) albumLabelView.setVisibility(View.VISIBLE);
                        if (albumLabelLine != null) albumLabelLine.setVisibility(View.VISIBLE);

                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) albumLabelView.setVisibility(View.GONE);
                        if (albumLabelLine != null) albumLabelLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearLabelView = infoDialogView.findViewById(R.id.year_heading);
                    View yearLabelLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearLabelView != null) yearLabelView.setVisibility(View.VISIBLE);
                        if (yearLabelLine != null) yearLabelLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) yearLabelView.setVisibility(View.GONE);
                        if (yearLabelLine != null) yearLabelLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastLabelView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLabelLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastLabelView != null)
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        if (shoutcastLabelLine != null)
                            shoutcastLabelLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabelView != null)
                            shoutcastLabelView.setVisibility(View.GONE);
                        if (shoutcastLabelLine != null)
                            shoutcastLabelLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionLabelView = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLabelLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionLabelView != null)
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        if (descriptionLabelLine != null)
                            descriptionLabelLine.setVisibility(View.VISIBLE);

                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

                            // Scrolling is posted so it runs after the new text is laid out; only
                            // the description branch restores the saved offset.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionLabelView != null)
                            descriptionLabelView.setVisibility(View.GONE);
                        if (descriptionLabelLine != null)
                            descriptionLabelLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Runs each time the progress dialog is shown, including when the framework re-shows
            // it after recreation, so a restored infoItem starts its fetch again. Without an item
            // the dialog is removed by a post.
            case MESSAGE_TRACK_INFO: { // Start AsyncTask to fetch the track info
                if (infoItem == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(MESSAGE_TRACK_INFO);
                        }
                    });
                    break;
                }

                // Based on uri type show web or file track info
                final AudioItem item = infoItem;

                // Live streams have their metadata fetched unless isNewBadHtml returns false for
                // the URI, in which case the dialog opens with empty status info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri) == true) {
                        infoItem = item;

                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastInfo trackResult, final String badHtml) {
                                // A non-null badHtml from the listener is stored for later
                                // isNewBadHtml checks.
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(item, trackResult, null);
                            }
                        };
                        StreamMetadataTask loader = new StreamMetadataTask(listener);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else showTrackInfo(item, ShoutcastInfo.empty(), null);
                } else {
                    infoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioItem tags) {
                            // Files have no status page: the item's own title and description are shown,
                            // with the tags' artist, album and year.
                            final ShoutcastInfo trackResult = ShoutcastInfo.empty();
                            showTrackInfo(item, trackResult, tags);
                        }
                    };

                    // Packaged assets are opened under the playlist folder when one is set;
                    // example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {

                        // Read metadata from the packaged asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;

                            if (folder != null && "".equals(folder) == false) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor packageAsset = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{packageAsset});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // shows the item's own title and description.
                            ex.printStackTrace();
                            infoTask = null;
                            infoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read by URI in a StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * For the info dialog the view is kept in infoDialogView, and OK or cancel clear
     * showingTrackInfo so it is not restored. For the progress dialog, cancelling cancels the
     * running task and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;

        // Look up dialog normally by ID
        switch (id) {
            case DIALOG_TRACK_INFO: // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                theDialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)

                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case MESSAGE_TRACK_INFO: { // Please wait while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { // Handle cancel here
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(MESSAGE_TRACK_INFO);
                        }
                    }
                });
                theDialog = progressDialog;
            }
            break;

            default:
                theDialog = super.onCreateDialog(id);
        }
        return theDialog;
    }

    /**
     * When a stopped screen returns with an expandable list, refreshes ads and then follows the
     * manager's last status: EXPANDED runs the expansion again, SAVED reloads a file up to 24
     * hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() { super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }

        // Check playlist manager status and request playlist
        if (playlistExpandable) {
            PlaylistStatus status = Radio93466_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    // Reconciles cache entries with files on disk and with the player state
    final class CacheSyncer extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reconciles each playlist item's cache entry with the disk and the cache settings,
         * resumes queued downloads when auto-download is on, and marks playback states from the
         * service. It returns true if any entry changed, so onPostExecute redraws the list; the
         * loops stop early once cancelled.
         */
        Radio93466 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            Playlist playlist = activity.currentPlaylist;
            boolean progressBarDone = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                CacheItem.CacheState cacheState;
                String mediaUri;

                if (activity.audioService != null) {
                    boolean isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // its item in the comparisons below.
                    AudioItem currentItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentItem;
                    int trackCount = activity.currentPlaylist.size();

                    for (int trackNo = 0; trackNo < trackCount && isCancelled() == false; trackNo++) {

                        // Sync file state and item entry here
                        AudioItem mediaItem = activity.currentPlaylist.getItem(trackNo);

                        if (mediaItem != null) {
                            mediaUri = mediaItem.uri;
                            isCurrentItem = mediaItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);

                                // A flagged entry loses its flag when caching is off or its file
                                // is gone. Example: cached is true but the file was deleted, so
                                // the flag becomes false and a redraw is requested.
                                if (cacheItem.cached == true) {
                                    if (!(cacheEnabled && activity.hasCachedFile(mediaUri))) {
                                        activity.cacheService.setItemFlag(mediaUri, false);
                                        progressBarDone = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged gets the flag when
                                    // caching is on and its file exists; otherwise its state goes
                                    // back to NONE.
                                    if (cacheEnabled && activity.hasCachedFile(mediaUri))
                                        activity.cacheService.setItemFlag(mediaUri, true);
                                    else activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);

                                    progressBarDone = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued entries resume only with auto-download on and for
                                // downloadable, non-live items; PLAYING or STREAMING entries that
                                // are not the service's current item become STOPPED.
                                if (autoDownload == true && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Resume download of queued items
                                    if (mediaItem.isDownloadable() && mediaItem.type.isLiveStream() == false) {
                                        activity.cacheService.downloadFile(mediaItem.uri);
                                    }
                                }
                                // Reset playing state of items other than the current one
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (isCurrent == false || isCurrentItem == false)) {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    progressBarDone = true;
                                }
                            }

                            // Update state from audio service
                            if (isCurrent && isCurrentItem) {
                                // The service's current item becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves its
                                // entry as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    progressBarDone = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    progressBarDone = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Simple rebuilding of file index
                    int trackCount = activity.currentPlaylist.size();

                    // Without the audio service only the flag and file checks run, and no playback
                    // states are touched.
                    for (int trackNo = 0; trackNo < trackCount && isCancelled() == false; trackNo++) {

                        // Sync file state and item entry here
                        AudioItem mediaItem = activity.currentPlaylist.getItem(trackNo);

                        if (mediaItem != null) {
                            mediaUri = mediaItem.uri;

                            if (activity.cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);

                                if (cacheItem.cached == true) {
                                    if (!(cacheEnabled && activity.hasCachedFile(mediaUri))) {
                                        activity.cacheService.setItemFlag(mediaUri, false);
                                        progressBarDone = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(mediaUri))
                                        activity.cacheService.setItemFlag(mediaUri, true);
                                    else activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);

                                    progressBarDone = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(progressBarDone);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a run that was not cancelled, changed something, and still has a
            // list to redraw.
            if (isCancelled() == false && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Update audio service controls/state or list
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this list.
            if (isPlayingThisPlaylist() == false) return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int audioPlayerOrdinal = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The STATE extra is parsed with valueOf, so it must be an exact PlaybackState
                // name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);

                switch (newState) {
                    // Stopped resets the seek bar and time, shows play, stops the blink with the
                    // time visible, and clears the title unless it already shows the no-track
                    // text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);

                        // Turn off flashing time display if audio stopped
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear track title unless it shows the no track text
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button and resets the
                    // position before any time updates arrive.
                    case Preparing:

                        // Update the controls to reflect the new state or position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause button, hide play button
                        updateControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused keeps the time but blinks it, while Playing restarts the position
                    // chain through updatePlayerUi and stops the blink.
                    case Paused:
                        updateControls(false);
                        // Flash the time display while paused
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Playing:
                        updatePlayerUi();
                        updateControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Update the list view based on change in state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The list is redrawn after each state change so the rows follow the service's
                // state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and is shown as the formatted zero time.
                    int currentPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While the service is stopped, any other
                // text is replaced by an empty title when statusText holds something besides the
                // no-track text; example: stopped, statusText holds an error message, incoming
                // "Song", so the title becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    // Don't overwrite if service is stopped and has status text waiting to be restored
                    boolean statusSet = (statusText == null || statusText.equals(getString(R.string.no_track)));

                    if (statusSet == false) nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {}

            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {

                // The error message replaces the track title and becomes statusText, so it
                // survives recreation.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Handle playlist manager notifications
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist: isThisPlaylist is computed
         * against the old list first, repeat resets to OFF and shuffle follows getPlaylistMode,
         * the service is merged and the list refreshed, and a service that held no list or the old
         * one receives the new list. NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Load complete
                boolean isThisPlaylist = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)))
                    isThisPlaylist = true;

                // Restore user playlist modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio93466_PlaylistManager.getCurrentPlaylist();

                // Update playlist, preserving current playlist mode settings
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshList();
                    // A loaded list is saved straight away; the expanded branch skips this because
                    // the expansion request already asked the manager to save.
                    savePlaylist();

                    // Update service playlist after refreshList()
                    if (isThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // Flash the time display while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null) blinkTimer.start();
                }
            }

            else if ("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // No saved playlist
                expandPlaylist();
            }

            else if ("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // Expansion complete

                boolean isThisPlaylist = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)))
                    isThisPlaylist = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio93466_PlaylistManager.getCurrentPlaylist();

                // Update playlist, preserving current playlist mode settings
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshList();

                    // Update service playlist after refreshList()
                    if (isThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops once expansion ends, whether or not a playlist came
                // back.
                stopRefreshAnimation();

            } else if ("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // Save complete
            }

            else if ("com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.ERROR".equals(action)) {

                String extra = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // valueOf needs an exact PlaylistStatus name; only an expansion error stops
                    // the animation, while save and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
