/*
 * Drives a radio station screen that shows a playlist in a RecyclerView, binds to a playback
 * service and a cache service, and mirrors playback state into play and pause buttons, a time
 * label and a track title. The playlist is either built directly from string-array resources or,
 * when expandable, loaded, expanded and saved by a playlist manager service; the manager reports
 * back by local broadcast and the activity reads the result from a static slot on the manager.
 * Receivers registered in onStart and removed in onStop carry state, position, now-playing text
 * and errors from the playback service. Context menu entries and permission dialogs route device
 * sounds to a ringtone service, and the track info dialogs run background tasks that fetch tags or
 * stream metadata. Automatic playback needs both the playlist and the bound service, so it waits
 * in autoPlayTrack and autoPlayPending until onServiceConnected or refreshPlaylistView finds both
 * present.
 */
package com.pridetia.britishradio;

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
 * Main activity for the audio list and player.
 */
public class Radio93407 extends AndromoActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener{

    private static boolean enabledByDefault = true;

    /**
     * Background color last applied to the music controls strip; it is set only when
     * onToolbarSwatchReady receives a bar color other than -1.
     */
    private int toolbarColor;

    /**
     * Process-local broadcast channel, used in onStart to register the three receivers and in
     * onStop to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver fields are non-null only between onStart and onStop; a null value tells onStart
     * to create and register a new receiver, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the cache service connection is live; the connection callback sets it, and onStop
     * or an unexpected disconnection clears it.
     */
    private boolean cacheBound;
    /**
     * Background cache sync task; onStop cancels it with interruption allowed and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cache service instance taken from the binder. It stays null until the cache connection
     * reports, and the background sync task reads it as well, so each use checks for null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Starts at -1 so that onCreate fills it once from ThemeColors.getAccentColor; the share
     * actions later pass it to ThemeColors.getColorName to build fallback share text.
     */
    int stationId = -1;

    /*
     * Member data for display items.
     */
    private TextView currentTimeView;
    /**
     * Cached title view. onStop and playTrack set it to null so the next setTrackTitle looks it up
     * again, and updateProgressUi takes that null as its cue to pull the now-playing text from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Looked up only in resetProgress and cleared in onStop, so it can be null; every user checks
     * for null and then updates only the time label.
     */
    private SeekBar seekBar;
    /**
     * The transport buttons are found lazily by id in onCreate and again in updatePlayPauseButtons
     * while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /*
     * Track info dialog state, saved and restored across configuration changes.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows in the info dialog; a null or empty entry hides
     * its heading, rule and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null from the Track info choice until the fetch
     * finishes. It is saved as a parcelable, so after recreation the restored progress dialog
     * starts a fresh fetch for it, and while it is set onCreate passes a max age of zero when
     * loading the playlist.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; onDestroy and a cancelled progress dialog both cancel it with
     * interruption and clear the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose metadata came back null or empty; isNewUrl
     * compares against it so the same stream is not queried again, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml; // caution: accessed by another thread
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves the playlist, whether onRestart reconciles it, and whether the refresh
     * action exists.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; the first code that sees
     * both playlist and service starts track 0 if the service is idle, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when state is retained for a configuration change and cleared again on the next onPause.
     */
    private boolean configInProgress;

    /**
     * Track list; its adapter is created by the first refreshPlaylistView and afterwards only has
     * its playlist swapped.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playback service taken from the binder; null until bound and cleared in onDestroy, so every
     * use checks for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight so onStart does not bind twice before the connection reports;
     * onStop resets both binding flags together.
     */
    private boolean serviceBinding = false;
    /**
     * Runs when the playback service binds: it adopts or seeds the service playlist, restores the
     * title, time and blink state, and starts any pending automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // get the service reference from the representative binder class
            ServiceBinder binder = (ServiceBinder) service;

            // The binder carries a reference to the service instance; the checks below allow for
            // it yielding null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // need to set the existing progress indicator to reflect the current playlist
            updateProgressUi();

            // need to show the existing pause or play button state for matching playlists
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused service on this playlist makes the time label blink, the same cue a
                // Paused state broadcast gives.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // need to manage the playlist reference between activity and service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An absent or empty service playlist means nothing else is queued, so this
                // activity's playlist is handed over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // reset the audio service with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // use the playlist of the audio service
                    playlist = servicePlaylist;
                    // From here the activity and the service share one playlist object, so the
                    // current index and playback state stay in step; the adapter is pointed at the
                    // same object next.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // reset the list adapter with the service playlist
                    AudioListAdapter adapter;
                    adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Automatic start is allowed only when the service is stopped, or paused on a
                // different playlist, so a paused track of this same playlist waits for the user.
                // Example: service paused on this playlist gives canStart false, and autoPlayTrack
                // is simply cleared.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launching intent wins over the
                // start-at-first-track request; both pending flags are cleared whether or not
                // playback began, so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // unexpected disconnection from the service -- this is not invoked if unbindService() is called
            serviceBound = false;
        }
    };

    /**
     * Cleared when the cache service disconnects unexpectedly.
     */
    private CacheSession cacheSession;

    /**
     * Connection for the cache service; it runs on every bind made in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // get the service reference from the representative binder class
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Each connection first selects the shared cache data file by name, then calls
            // mergeAndDelete with this activity's own cache file name; both calls repeat after
            // every start.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // unexpected disconnection from the service -- caution: this is not invoked if unbindService() is called
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; stopBlink stops the timer and
     * forces the label visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Visibility the next blink tick will apply.
     */
    private boolean timeBlinkOn = false;

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself once a second on the view it ran from, and only while the service
            // reports playing, so a pause or stop ends the loop after one more tick;
            // updateProgressUi restarts it. A position of -1 shows as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated; setCurrentTime looks up
                // currentTimeView, which the repost below then uses.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // the main event loop
    private final Handler handler = new Handler();

    /**
     * Refresh action item; null until onCreateOptionsMenu finds it, and kept null when no refresh
     * action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once the item is there; it is saved across recreation.
     */
    private boolean progressPendingOnReady;
    /**
     * Set only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    // activity state
    boolean showingTrackInfo;

    // UI colors
    private int textColor = -536870913;
    /**
     * Both colors start at the same fixed value and are replaced in applyThemeColors.
     */
    private int accentColor = -536870913;

    /**
     * Shared with the adapter and, after syncing, possibly the same object as the service's
     * playlist, so changes to its index or modes are seen by both.
     */
    private Playlist playlist; // the playlist for the recycler view adapter
    /**
     * Reread from the podcast preferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // context menu status
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed, these decide which entries onCreateContextMenu adds and which
     * selections onContextItemSelected honours; as initialized, only sharing is enabled.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * These two remember which sound code and track a permission round trip is for; -1 in both
     * means nothing is pending, and each dialog and result path resets them.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * One Toast is reused, so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no-track string to decide whether a stop or a stopped service should blank the title.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93407_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // A bar color of -1 leaves the controls background as it is; the text color is applied in
        // every case, where -1 means take it from the toolbar theme.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout subsection =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (subsection != null) {
                subsection.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Apply our color swatches to the text and button elements; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // With -1 the primary color of the toolbar theme is used; if the theme attribute resolves
        // to 0 the stored textColor is kept and applied unchanged.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The accent falls back to the text color when no toolbar theme resolves.
        accentColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId),
                    this.textColor);
        }

        /*
         * Apply our color swatches to associated text and button elements.
         */

        // apply text color filters to the play and pause buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN tints the icon to the text color while keeping its shape from the icon's
            // alpha.
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
                (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // current track text view

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        // These locals shadow the fields of the same name, so the cached fields are not filled
        // here.
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        // current time text view

        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls stub is inflated before the buttons are looked up and
        // before applyThemeColors runs, since both find views by id.
        super.onCreate(savedInstanceState);

        /*
         * The local broadcast manager is used to communicate between the activity and service.
         */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93407_activity_title);

        /*
         * Inflate the controls stub.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub; NO_ID keeps the id written in that layout on the
        // inflated root, and a null result hides the stub instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        /*
         * Initialize the transport controls for the play, pause and stop buttons.
         */
        if (playButton == null) {
            // Buttons found here stay cached in fields; updatePlayPauseButtons looks them up again
            // while they are still null.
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

        /*
         * Create the recycler view for the list; the adapter is set once the playlist is ready.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when only its item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is -1 on a new instance, so this fills it on every onCreate.
        if (stationId == -1) {
            stationId = ThemeColors.getAccentColor(this);
        }
        /*
         * If we have saved instance data, restore it.
         */
        if (savedInstanceState != null) {
            // Restores the dialog and status state written in onSaveInstanceState; the keys must
            // match those used there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown right away, before the service binds and sends its
            // own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPendingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * AutoPlayTrack holds the index of a track to start playing once the playlist is ready.
         */
        Intent intent = getIntent();

        boolean autoPlay = false;
        if (intent != null) {
            // The explicit track request is honoured only on a fresh start; after recreation it is
            // dropped so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification, or recreation, queues no automatic start. Example: a
        // fresh launch from the launcher gives true, a launch from the notification gives false.
        autoPlayPending = savedInstanceState == null && !autoPlay;

        /*
         * Check to see if the playlist manager is managing a playlist.
         * If not, then sets up our own initial playlist from the resources.
         */
        if (!Radio93407_PlaylistManager.isLoadingOrExpanding(this)) {
            // With no manager work under way, the resource arrays decide whether expansion through
            // the manager is needed.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio93407_track_types,
                    R.array.Radio93407_track_files
            );
            if (playlistExpandable) {
                // load the playlist from storage
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted, 24 × 60 × 60 × 1000 = 86,400,000
                // ms; while track info is showing or being fetched the max age passed is zero.
                long maxAge = 0;
                if (!showingTrackInfo && pendingTrackItem == null) {
                    // maximum age of a saved playlist
                    maxAge = (24L // hours
                            * 60L // mins/hour
                            * 60L // secs/min
                            * 1000L // msecs/sec
                            * 1L); // 1 day
                }
                loadPlaylist(maxAge);
            } else {
                // create the playlist directly to avoid the loading step
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the adapter is set at once and no loading step or refresh action is involved.
                playlistExpander.path = "Radio93407/radio_playlist_461289_504518_93407";
                Playlist.PlaylistExpander newExpander = playlistExpander.
                        withResources(this,
                                R.array.Radio93407_track_files,
                                R.array.Radio93407_track_titles,
                                R.array.Radio93407_track_descriptions,
                                R.array.Radio93407_track_types
                        );
                newExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                newExpander.shuffleMode = getPlaylistMode();
                newExpander.repeatMode = Playlist.RepeatMode.OFF;
                newExpander.ownerClassName = this.getClass().getName();
                playlist = newExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start while the manager is
            // busy recomputes them from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93407_track_types,
                        R.array.Radio93407_track_files);
            }
            // The manager may still be expanding for an earlier instance, so the progress
            // animation resumes; the result arrives through the playlist receiver registered in
            // onStart.
            if (Radio93407_PlaylistManager.isExpanding(this)) {
                // show the progress indicator while the playlist is being expanded
                startRefreshAnimation();
            }
        }

        /*
         * Let the volume keys change the audio stream field.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls stub is inflated, since it tints views found by id.
        applyThemeColors(-1);

        // end of onCreate()
    }

    /**
     * ****************************************************************************************
     * Activity lifecycle overrides
     * ****************************************************************************************
     */

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart before the connection reports does not
            // bind again.
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; the same type is
            // assigned to the service wherever this activity hands it a playlist.
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start without a guard and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when onStop has cleared it, so registrations are never
        // doubled.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            // Intents without categories still match, since a filter may list categories the
            // intent lacks.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update the active state of the current playlist if active service is for this activity
        updateProgressUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are reconciled after a restart: an EXPANDED status triggers
        // expandPlaylist again, and a SAVED one reloads the saved playlist if no older than one
        // day.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93407_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L // hours
                        * 60L // mins/hour
                        * 60L // secs/min
                        * 1000L // msecs/sec
                        * 1L); // 1 day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving here keeps the list position and playback state in preferences even if the
        // process is later killed.
        super.onPause();

        savePlaylistState();
        configInProgress = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, after onPause.
        configInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two manager jobs for the
        // same file do not overlap.
        if (playlistExpandable && !Radio93407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel with interruption, then drop the reference so the next start begins without a
        // stale task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Matches the unguarded bind in onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater starts again with updateProgressUi on the next start.
        if (currentTimeView != null) {
            // The updater may have been posted on either view, so callbacks are removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next start look them up again and lets
        // updateProgressUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and its item dropped so no dialog is shown for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; the unbind happened in onStop.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; if access is now granted the pending sound change
        // resumes, otherwise it is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private SharedPreferences getSharedPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE; it is a different file from the per-activity
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the reads in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // save current track information
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the info dialog is up; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPendingOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * ****************************************************************************************
     * Playlist expansion and loading
     * ****************************************************************************************
     */

    /**
     * Expands the playlist from the resources in the background.
     */
    private void expandPlaylist() {
        // The manager receives, through its static slot, a playlist built with the path and modes
        // but no resource arrays, plus the array ids in extras, and is asked to save after
        // expanding; the result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93407.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio93407_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new
                Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio93407/radio_playlist_461289_504518_93407";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // Must be set before startService, since the manager reads it from the static slot.
        Radio93407_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93407_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93407_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93407_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93407_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93407_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Loads the saved playlist in the background; the manager treats a saved playlist older
     * than the given age as not loaded.
     */
    private void loadPlaylist(long maxAge) {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver fall back to expandPlaylist.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93407.PlaylistManager.action.LOAD",
                null, this, Radio93407_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93407_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the playlist in the background.
     */
    private void savePlaylist() {
        // The current playlist goes into the manager's static slot before the service starts, so
        // the save writes this playlist.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93407.PlaylistManager.action.SAVE",
                null, this, Radio93407_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93407_playlist.json");
        Radio93407_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the current list scroll position and player state in the preferences.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        int restoredListIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (restoredListIndex == RecyclerView.NO_POSITION) {
            restoredListIndex = 0;
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", restoredListIndex);
            // The list index is always written; player state and current track only when a
            // playlist exists.
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * Refreshes the view for the current playlist and starts any pending automatic playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls keep it and swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio93407));
        } else {
            AudioListAdapter adapter;
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // now scroll the list according to the saved preferences
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Scrolls to the row saved by savePlaylistState, or 0 when nothing was saved.
            int restoredListIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredListIndex);
            }
        }

        // Without the service the pending playback flags stay untouched, so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as in onServiceConnected: start only if the service is stopped or paused on
        // another playlist; the request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean usePreviousTrack =
                    playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !usePreviousTrack)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else {
            // With no pending start there is nothing to clear, so return early.
            if (!autoPlayPending) {
                return;
            }
            boolean usePreviousTrack =
                    playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !usePreviousTrack)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences sharedPrefs = getSharedPrefs();
        // A stored name must match a ShuffleMode constant, since valueOf throws
        // IllegalArgumentException on any other text.
        String savedMode = sharedPrefs != null ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // With nothing stored, the activity's playlist mode is used, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void startRefreshAnimation() {
        // caution: we should wait for onCreateOptionsMenu() before trying to animate
        progressPendingOnReady = (refreshItem == null);
        // Expands the refresh item's action view; if the menu is not built yet, the flag set just
        // above makes onCreateOptionsMenu call this again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPendingOnReady = false;
    }

    /**
     * ****************************************************************************************
     * Playback state and controls
     * ****************************************************************************************
     */

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when no playback can start, so the playlist remembers the
            // chosen row.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A track is sent only if the adapter has an item at that position and the service is
        // bound; otherwise only the playlist index changes.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service is started with its own play action and the track index, so playback
            // continues after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the next updateProgressUi to fetch the new now-playing text.
            trackTitleView = null;
            // If the binding is gone, binding again lets onServiceConnected refresh the UI, so
            // updateProgressUi is skipped here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private void updateProgressUi() {
        // Nothing changes unless the bound service plays this activity's playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is pulled from the service only when the cached view was dropped;
                // otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing before posting keeps at most one updater loop running.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this playlist; in every other case play shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even when no title view exists, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress() {
        // The only place the seek bar field is looked up.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The label is forced visible after stopping so a blink never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to both playlists, which may be one object, then stores it under
        // PLAYLIST_MODE, where getPlaylistMode reads it first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, the local playlist directly; the stored
        // REPEAT_MODE is written here, while the playlist receivers reset repeat to OFF on every
        // load.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Passes the loaded playlist to the audio service, keeping the current track when the
     * service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches the activity's current one, no index remapping
                // is done; when it is a different playlist altogether, the service is left
                // untouched.
                if (!previousPlaylist.matches(playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current item in the new playlist: the old index is kept
                    // if it still points at that item, otherwise the item is searched by identity
                    // and then by URI. Example: old index 4 holds some other item, the service
                    // item is found at 2, so index 2 becomes current.
                    int previousIndex = previousPlaylist.getCurrentIndex();
                    if (previousIndex == -1 ||
                            !AudioItem.areSame(previousPlaylist.getItem(previousIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            previousIndex = newPlaylist.indexOf(serviceItem);
                            if (previousIndex == -1) {
                                previousIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            previousIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(previousIndex)) {
                        newPlaylist.setCurrentIndex(previousIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or had this same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileId) {
        // Also called from the background sync task; true only when the service is bound, the id
        // is non-empty and a file exists at the path the service gives for it.
        return audioCacheService != null && fileId != null && fileId.length() > 0
                && new File(audioCacheService.getFilePath(fileId)).exists();
    }

    /**
     * ****************************************************************************************
     * Creation and clicks for context menus and information dialogs
     * ****************************************************************************************
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Registers items for the audio context menu. Called from the adapter
     * for the associated recycler view.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Items carry the row position as their item id and the action as their group id;
            // onContextItemSelected decodes both. Group 6 is track info.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is passed to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group numbers must match onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info; the others act on playback or the cache, and a break returns true
        // at the end.
        switch (item.getGroupId()) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }

            case 4: {
                // Shares the row's label as plain text through ACTION_SEND; a missing item or
                // playlist gives a long toast instead.
                if (shareAllowed) {
                    int resId = 0;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem current;
                        current = playlist.getItem(position);
                        if (current != null) {
                            String shareText = buildTrackLabel(current);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    if (resId != 0) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            // set default ringtone, notification sound, and alarm sound

            case 1: { // ringtone
                if (ringtoneAllowed) {
                    // setting of a device-wide sound requires write access
                    if (canWriteSettings()) {
                        // Writing a system sound needs write-settings access; without it the user
                        // is sent to the settings screen and the choice is kept as pending.
                        setRingtoneWithPermission(RingtoneManager.TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, position);
                    }
                    return true;
                }
            }
            // With its flag off, the ringtone case leaves its block and breaks to the final return
            // true.
            break;

            case 2: { // notification
                if (notificationAllowed) {
                    // setting of a device-wide sound requires write access
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                    }
                    return true;
                }
            }
            break;

            case 3: // alarm
                if (alarmAllowed) {
                    // setting of a device-wide sound requires write access
                    if (canWriteSettings()) {
                        // The code 3 is later mapped to RingtoneManager.TYPE_ALARM, whose own
                        // value differs.
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Both groups play the chosen row.
            case 14: // play track
            case 15: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row the service is playing from this playlist;
            // otherwise the selection is still reported as handled.
            case 16: // pause track
                if (audioService != null && playlist != null) {
                    // only if service and playlist match
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                }
                break;

            case 17: // stop track
                if (audioService != null && playlist != null) {
                    // only if service and playlist match
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                        return true;
                    }
                }
                break;

            // Rewind stops playback if this row is playing, then sets its cached progress to 0 so
            // it restarts from the top, and redraws the list to show that.
            case 18: { // rewind track
                boolean needRefresh = false;

                if (audioService != null && playlist != null) {
                    // only if service and playlist match, else reset track
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUrl(position), 0);
                        }

                        needRefresh = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUrl(position), 0);

                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Builds a PLAY intent with the playlist id, manager prefix and a pending load intent,
            // wraps it in a PendingIntent, and hands it to the download as the autoplay intent.
            case 11: { // download track and then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        // Two request codes are drawn, one for each PendingIntent, so the play and
                        // load intents get separate codes.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE",
                                3);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93407_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent =
                                Radio93407_PlaylistManager.createLoadIntent(Radio93407.this, "Radio93407_playlist.json");

                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio93407.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (autoplayIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent is reported to the user and the selection still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12: { // download track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that cannot be downloaded break out and are still
                    // reported as handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 19: { // delete cached file for track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the URI for remote items,
     * and wraps the result in the listening-to string. Example: title T, album A, year 1999, no
     * artist gives "T (A, 1999)"; with no title the URI stands alone.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the URI follows the title after a space.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * type is the sound code 1, 2 or 3 and mask is the track index; both are stored as pending
     * first so a later permission result or dialog can finish or clear the request.
     */
    private void setRingtoneWithPermission(int type, int mask) {
        // caller has already determined whether it can write to system settings

        pendingRequestCode = type;
        pendingTrackIndex = mask;

        // External storage permission is also needed; its request code is the sound code, which
        // onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the sound code set above.
                                        ActivityCompat.requestPermissions(Radio93407.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }

        } else {

            // permission has already been granted
            switch (type) {
                // Maps the sound code to the RingtoneManager constant; any other code does
                // nothing.
                case 1:
                    setRingtone(mask, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(mask, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(mask, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The outcome returns through onActivityResult with request code 50, which checks
     * canWriteSettings again.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access is granted at install time, so no runtime check applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE says
     * otherwise.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index, stream type and telephony in turn, with a long toast for
     * each failure, then sends the item, playlist folder and RingtoneManager type to the ringtone
     * service.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones cannot be streamed
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones are not set on devices without phone service
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm constants and throws for
     * any other type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Request codes 1 to 3 are the sound codes sent with the permission request; the pending state
     * is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was set before the request; setRingtone checks that it is
                    // a valid index.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the track info dialog for the given item and metadata.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // Clears the fetch state at once, then posts the dialog swap through the handler, which
        // runs it on the thread that created this activity.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        // Metadata is compared with ShoutcastInfo.empty() by reference, so only that exact
        // instance counts as empty.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            // With a song title, the dialog title is the item title, a blank line, then the song
            // title; each listener figure comes from a format string resource.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream metadata has no tag fields, so artist, album and year are blanked and their
        // sections hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null, so a live item without a URI skips the metadata query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while fetching;
     * showingTrackInfo and pendingTrackItem say which of them is in use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch, and removeDialog discards the dialog so the
                        // next request builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text show only when its string is non-empty;
                // otherwise all three are GONE.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
            // The fetch starts here, so a progress dialog restored after recreation fetches again
            // for the saved item.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // live streams are queried for Shoutcast metadata, unless the URL failed before
                    if (isNewUrl(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo metadata, String badHtml) {
                                // A failed query records the URI so later requests for the same
                                // stream go straight to the plain info dialog.
                                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A stream that failed before shows the dialog without metadata.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem tags) {
                        String title = (tags != null) ? tags.title : null;
                        String album = (tags != null) ? tags.album : null;
                        String artist = (tags != null) ? tags.artist : null;
                        String year = (tags != null) ? tags.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // The progress dialog is discarded before the info dialog opens; missing
                        // tags fall back to the item's own title.
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets open by path, prefixed with the playlist folder when one is set; folder
                // "a" and uri "b.mp3" give "a/b.mp3". Other items are read from their URI.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later pass of the
            // handler.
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

    /**
     * ****************************************************************************************
     * Clicks for the transport controls
     * ****************************************************************************************
     */

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this activity's playlist and resumes at its current index, or 0
                // when there is none.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist; otherwise only the
            // local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL based on the effective mode from
            // getPlaylistMode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    /**
     * ****************************************************************************************
     * Creation and clicks for options menu
     * ****************************************************************************************
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the playlist needs a refresh action.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this item existed.
            if (progressPendingOnReady) { // called if animation started before item created
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String shareText = "";

                // Share text prefers the service's now-playing text, plus the URI for remote
                // items; without a service track it describes the playlist's current item; if
                // still empty it names the station.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                }

                // share item ready, so send the intent!
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                selected = true;
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            }

            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                selected = true;
                break;
            }

            // The shuffle entries leave selected false, so the superclass also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                selected = true;
                break;
            }

            default:
                break;
        }

        if (!selected) {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * ****************************************************************************************
     * Broadcast receivers for service broadcasts
     * ****************************************************************************************
     */

    /**
     * Listens for broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both outcomes are matched but change nothing on screen.
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Listens for broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Records, before the playlist is replaced, whether the service had no playlist or
                // this same one; only then is the new playlist forced onto the service below.
                boolean restartTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        restartTrack = true;
                    }
                }
                // Repeat is reset to OFF on every load while shuffle keeps the effective mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // set the current playlist from the static playlist
                Playlist newPlaylist = Radio93407_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // always copy over the repeat and shuffle settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved again at once through the manager.
                    savePlaylist();

                    if (restartTrack) {
                        // audioService is non-null here, because restartTrack becomes true only
                        // when it was.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();

                    // activity state
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so expand it anew
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, since the expand request
                // already asked the manager to save, and the refresh animation stops.
                boolean restartTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        restartTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // set the current playlist from the static playlist
                Playlist newPlaylist = Radio93407_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // always copy over the repeat and shuffle settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (restartTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the static playlist has been saved
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant; only an expansion error changes
                // the UI, by stopping the animation.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Listens for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for broadcasts from the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about other playlists are ignored, so this screen reflects only its own
            // playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops the blink and clears the time so the request is
                    // seen to have taken effect.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar when present and always update the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }

            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Non-empty text is blanked while the service is stopped, unless the title
                    // already reads no-track; empty text becomes the no-track string.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR broadcasts change the title here, and only when they carry a message;
            // TRACK_CHANGED changes nothing.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the cached files and the
     * playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads playlist and services through it.
         */
        Radio93407 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean didChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheManualQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // activePlaying tells whether the service plays this playlist; if not, rows
                    // are compared against AudioItem.empty().
                    boolean activePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeAudioItem = activePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    didChange = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean isActiveAudioItem = audioItem.isSameAs(activeAudioItem);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // A cached flag survives only while caching is on and the file exists;
                            // a finished download without the flag gets it if the file is there,
                            // or is reset to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    didChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(fromUri)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued items start downloading when auto download is on; PLAYING or
                            // STREAMING rows that are not the active item are marked STOPPED.
                            if (cacheManualQueue && cacheStatus == CacheItem.CacheState.QUEUED) {
                                // cache queued, start it
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!activePlaying || !isActiveAudioItem)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                didChange = true;
                            }
                        }

                        // The active row follows the service: STREAMING or PLAYING while playing,
                        // PAUSED when paused; in any other state it is left as it is.
                        if (activePlaying && isActiveAudioItem) {
                            CacheItem.CacheState playbackStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fromUri, playbackStatus);
                            didChange = true;
                        }
                    }

                } else { // not playing this playlist

                    // Without a bound service only the cached flags are reconciled; play states
                    // are not touched.
                    int playlistCount = activity.playlist.size();
                    didChange = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFileAvailable(fromUri)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(fromUri)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            didChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Tells onPostExecute whether any cache entry changed.
            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean) result;

            // Redraws the list only if something changed and the task was not cancelled.
            if (!isCancelled() && didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
