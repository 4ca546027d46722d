/*
 * Runs a radio screen that lists a playlist of streams in a RecyclerView and controls playback
 * through a bound AudioService, with a bound AudioCacheService and a playlist manager service
 * working alongside it. The playlist is built either directly from string-array resources or, when
 * those resources are expandable, by the manager service. That service loads a saved JSON file or
 * expands the entries, then answers with local broadcasts that replace the playlist field. onStart
 * binds both services and registers three broadcast receivers, and onStop undoes each of these.
 * Playback commands go to the audio service as intents, and its state broadcasts update the title,
 * time text, play and pause buttons, and list rows. Long-press menus dispatch ringtone, share,
 * track-info and cache actions by menu group id, and track details are fetched by background tasks
 * and shown in managed dialogs whose contents are kept in the saved instance state.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the AudioListAdapter created in refreshPlaylistView.
 */
public class Radio93441 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog once and
     * then onPrepareDialog on every show.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 and is filled in onCreate from ThemeColors.getAccentColor; its only later use
     * is as the argument to ThemeColors.getColorName for the fallback share text.
     */
    int stationIndex = -1;
    /**
     * A ringtone request waiting for a permission: type 1 is ringtone, 2 notification sound and 3
     * alarm, with the playlist index in pendingTrackIndex; -1 in both means none is pending. They
     * carry the request across the write-settings screen and the storage permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private int swatchColor;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour, kept as primaryColor when applyToolbarColors(-1) finds no toolbar theme
     * attribute.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private String statusText;
    /**
     * Each flag gates both adding its entry in onCreateContextMenu and acting on it in
     * onContextItemSelected, so an entry that is switched off does nothing even if selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * audioBound turns true in onServiceConnected; audioBinding is set while a bind is
     * outstanding, so onStart does not ask for a second binding before the first connects.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * View references are looked up lazily; onStop and playTrackAt set some of them to null so the
     * next lookup, and for the title a fresh text, happens.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh create, -1 otherwise;
     * it is consumed once, in onServiceConnected or refreshPlaylistView, whichever runs with both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * The view inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it from the trackInfo strings
     * below, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The text shown in the track info dialog, stored in fields so onSaveInstanceState can keep it
     * and onCreate can restore it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means the getting-info dialog has work to
     * do, and it is parcelled on save so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri reported back by the stream metadata task as bad; isNewUrl compares against it so the
     * same uri is not fetched again. Saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources need the playlist manager to build the list; it decides
     * whether the list is loaded, saved on stop and refreshable.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it makes track 0 start
     * once the service and playlist are both ready.
     */
    private boolean autoStartPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; both of its dismiss paths clear
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    private CacheSession bindingTask;

    /**
     * Fixed type label reported to the analytics layer.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reports the activity's localised title string to the analytics layer.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93441_activity_title);
    }

    /**
     * Sets up controls, the list and colours, restores dialog and status state, and then gets a
     * playlist either straight from resources or by asking the playlist manager service; playback
     * state waits for the audio service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93441_activity_title);

        // The controls layout is swapped into the stub at runtime; when inflation yields nothing
        // the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known and wired only if found, so a layout
        // without one of them does not fail here.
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

        // recyclerView is used without a null check from here on, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // Filled only while still -1, so a value already set on this instance is kept.
        if (stationIndex == -1) {
            stationIndex = ThemeColors.getAccentColor(this);
        }
        // Restores the track info dialog fields, the status line and the refresh flags written by
        // onSaveInstanceState; with no bundle, all keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was in progress, which below forces the
            // playlist load to ignore the saved file's age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is applied at once so the title shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh create, so rotating the screen does not start
            // the same track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the launcher gives true, while a restore or an intent with
        // fromNotification=true gives false, so an already playing stream is not restarted.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, such as after a rotation, no second
        // request is started and its broadcast supplies the playlist instead.
        boolean playlistLoaded = Radio93441_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoaded) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio93441_track_types, R.array.Radio93441_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved playlist file up to a day old is accepted. When
                // a track info dialog is being restored or fetched, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable resources are turned into a playlist here on the main thread,
                // using the saved shuffle order and with repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93441/radio_playlist_461289_504518_93441";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio93441_track_files, R.array.Radio93441_track_titles,
                        R.array.Radio93441_track_descriptions, R.array.Radio93441_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The bundle already holds these flags after recreation, so they are worked out again
            // only for a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio93441_track_types, R.array.Radio93441_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh spinner for an expansion still running from before recreation.
            if (Radio93441_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a swatch-based colour.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into contentAdLayout again when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets primaryColor and accentColor and tints the play, pause and stop icons and the title and
     * time texts with primaryColor. With -1, the colour comes from the toolbar theme attribute; if
     * that attribute resolves to 0, primaryColor keeps its earlier value.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        // The accent defaults to the primary colour and is replaced only when a toolbar theme is
        // found, which passes primaryColor in as the fallback.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }

        // Views are looked up afresh here, not through the cached fields, so the tint reaches them
        // even before those fields are filled.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with swatch and primary colours worked out for the toolbar; a swatch of -1 means
     * none, and then the controls background is left as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(this.swatchColor);
            }
        }

        // The colour passed here is not -1 only when the caller supplies one, so a -1 primaryColor
        // falls back to the theme path.
        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type setting, binds the audio and cache services, registers the receivers,
     * and updates the UI from any service reference kept from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // On a first start audioService is still null, so refreshPlaybackUi below does nothing and
        // the real refresh happens in onServiceConnected.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // bind to audio service
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start because onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists exactly the broadcast actions the matching receiver's onReceive checks
        // for.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the UI from the stored audioService reference, which onStop does not clear,
        // before any new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Updates the title, the time text, the one-second progress loop and the play/pause buttons,
     * but only when the service exists and is playing this activity's playlist; otherwise the
     * controls are left alone.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when its view reference was cleared, as onStop and
                // playTrackAt do, so a text set from broadcasts is not overwritten on every
                // refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none, shown as 0:00; any other value goes
                // through TimeFormatter.
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position)
                        : "0:00");

                // Starts the once-a-second progress loop. progressUpdater re-posts itself only
                // while the service is playing; a pending one is removed first, so only one runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play or pause. The flag passed in is combined with
     * isPlayingCurrentPlaylist, so a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes list scroll position and playlist state to the activity preferences each time the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // remember current track and playlist position
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning from the background with an expandable playlist: if the manager reports EXPANDED a
     * new expansion starts and loading is skipped; if it reports SAVED the saved file is loaded
     * when it is no more than a day old. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93441_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Undoes onStart in reverse: saves the expandable playlist unless the manager is already busy,
     * cancels the cache sync task, unbinds both services, unregisters all three receivers, and
     * halts the progress loop and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if playlist is expandable and not saved, save it now
        if (playlistExpandable && !Radio93441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption allowed; the field is cleared so a later start can create a
        // new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioBinding is cleared too, so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // Unbound without a flag check, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next refresh looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If write access was granted and a request is pending, the ringtone flow continues with
        // the storage permission check; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport controls by view id. Play, pause and stop need a bound service;
     * previous and next go to the service only when it is playing this playlist, and otherwise
     * move the selection in the local playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // tell audio service to play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The playlist is handed to the service first so the track index in the intent
                    // refers to this activity's list; with no playlist the index sent is 0.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // tell audio service to pause
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // tell audio service to stop
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Example: with the service on another list, Previous steps this playlist back one
                // entry and redraws the rows, leaving the other list playing.
                if (isPlayingCurrentPlaylist()) {
                    // tell audio service previous track
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // tell audio service next track
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so this tap switches it to
                // SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so taps cycle the modes.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels an in-flight track info fetch so its callback does not reach a destroyed activity,
     * then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list's first fully visible row and, if there is a playlist, its playback state
     * name and current index in this activity's private preferences. Nothing is written when
     * layoutManager is null.
     */
    void savePlaybackState() {
        // remember playlist position
        int firstVisibleItemIndex = 0;
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for instance while the list is empty; that
            // is stored as row 0.
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            // save current playlist state in shared preferences
            SharedPreferences playerPreferences = getPreferences(Context.MODE_PRIVATE);
            if (playerPreferences != null) {
                SharedPreferences.Editor preferencesEditor = playerPreferences.edit();
                if (preferencesEditor != null) {
                    // refreshPlaylistView reads listIndex back to scroll the list to the same
                    // place.
                    preferencesEditor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState",
                                playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Connection to the audio service: on connect it refreshes the UI, restores the blink for a
     * paused track, settles which playlist object is shared with the service, and runs any pending
     * one-time autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls its
            // methods directly; get() may give null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            // get info on current state
            refreshPlaybackUi();

            // A track left paused on this playlist resumes blinking its time text after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Skipped until a playlist exists; in that case refreshPlaylistView handles autoplay
            // when the playlist arrives.
            if (playlist != null && audioService != null) {
                // if playlist was playing, restore
                Playlist restoredPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's playlist without
                // starting playback.
                if (restoredPlaylist == null || restoredPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(restoredPlaylist)) {
                    playlist = restoredPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(restoredPlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic autostart, which plays
                // track 0. Each fires once, and as in refreshPlaylistView only when the service is
                // stopped, or paused on another list.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it selects the shared cache file and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93441_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindingTask = null;
        }
    };

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service gives for that url.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Maps a RingtoneManager type to the localised name used in error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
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
                // Any type other than ringtone, notification or alarm throws, so callers pass only
                // those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be different objects, then saves it under PLAYLIST_MODE, where getPlaybackOrder reads
     * it. A null or empty toast text shows nothing, as the options menu uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // update playlist object
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // update audio service and its playlist object
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        // remember new shuffle mode setting in shared preferences
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Changes repeat mode through the service's own setter and on the local playlist, and saves
     * its name under REPEAT_MODE in the app preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // remember new setting in preferences
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast instance, so a second message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Tick action for the paused blink: each tick flips the time text. Starting with timeVisible
     * false, the first tick hides it, the second shows it, and so on until stop() is called.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * One tick of the progress loop: reads the position, shows it on the seek bar when there is
     * one and in the time text, and schedules the next tick one second later only while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // update progress, then again after 1 second while playing
                if (seekBar != null) {
                    // -1 from the service means no position yet; the time text then shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The loop ends on its own once playback stops or pauses; refreshPlaybackUi or
                    // the Playing broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Without a seek bar the next tick is posted on the time view instead.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use and writes to it only if it exists.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText first, so it is saved on rotation and compared with the
     * no-track text even when no title view is found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; most UI updates from the service depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M writing system settings needs no special grant, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Treats the device as a phone unless the telephony manager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as available.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }

        return available;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the answer comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNum) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // Cancel, and any other button, drops the pending request, as does
                            // dismissing the dialog below.
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the ringtone if storage write permission is already granted; otherwise asks for it,
     * using the type (1 to 3) as the permission request code so onRequestPermissionsResult can
     * tell which sound was wanted. Example: ringtone for row 5 without the permission stores 1 and
     * 5, requests with code 1, and on grant calls setRingtoneForTrack(5, TYPE_RINGTONE).
     */
    private void checkPermissionThenSetRingtone(final int type, final int trackNum) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the reason is shown first and the
            // permission is requested only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean handled = false;
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the type here, so
                                        // it works as the request code.
                                        ActivityCompat.requestPermissions(
                                                Radio93441.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingPermissionRequest);
                                        handled = true;
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }

                                // Any answer other than OK drops the pending request so a later
                                // grant does not act on it.
                                if (!handled) {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Types outside 1 to 3 fall through without setting anything, but the pending request
            // is still cleared.
            switch (type) {
                case 1:
                    setRingtoneForTrack(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForTrack(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForTrack(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the chosen playlist item to SetRingtoneService after checks in this order: external
     * storage mounted, a playlist, a valid index, not a live stream, and for ringtones a
     * telephony-capable device. Each failed check shows its own toast and stops.
     */
    private void setRingtoneForTrack(int trackNum, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }

                // Stays null when the index is out of range, which gets the same message as a
                // missing item.
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs a phone; notification and alarm sounds still go
                    // ahead on a device without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The playlist folder is sent with the item so the service can locate the
                    // item's file.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent
                            .putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument;
     * back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog ad = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        ad.show();
    }

    /**
     * Builds each managed dialog once. Content is filled in onPrepareDialog, so the same dialog
     * can show different tracks.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it after creation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = trackInfoBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds it afresh; with no task running, the dialog is just
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the track info dialog, fills each section from the stored fields; for the getting-info
     * dialog, starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are filled only while showingTrackInfo is set, so a dialog shown after
                // its data was cleared keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, shoutcast and description sections follow one
                    // pattern: heading, divider and text are shown when the string is non-empty
                    // and all three are hidden otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // trackInfoScrollY is the value saved on rotation, or 0 after a
                                // new fetch.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams get shoutcast metadata unless their uri last failed; other items
                // have their tags read from an asset file or a stream. Each path ends in
                // showTrackInfo.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Example: a stream whose metadata fetch returned bad HTML has its uri
                        // stored in lastFailedUrl, so opening its info again skips the network and
                        // shows only the item's own text.
                        if (isNewUrl(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamMetadataTask.Listener infoCallback = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                    // Records the failing uri before showing whatever came back,
                                    // so it applies to the next request.
                                    if (badHtml != null) {
                                        lastFailedUrl = badHtml;
                                    }
                                    showTrackInfo(trackItem, result, null);
                                }
                            };
                            StreamMetadataTask loader = new StreamMetadataTask(infoCallback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{ trackItem.uri });
                        } else {
                            // Called with empty shoutcast info, so showTrackInfo shows just the
                            // item title.
                            showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoTask.Listener successCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                // The tags' artist, album and year are shown with the item's own info.
                                showTrackInfo(trackItem, ShoutcastInfo.empty(), details);
                            }
                        };

                        // Assets are opened from the playlist's folder when it has one, as folder
                        // plus "/" plus the item uri.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(successCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                // use AsyncTask to extract metadata from file
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the item is shown without tags
                                // through the handler rather than leaving the progress dialog up.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items have their tags read from the uri by a
                            // StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(successCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ trackItem.uri });
                        }
                    }
                } else {
                    // With nothing to fetch, for instance when the dialog is reshown without a
                    // pending item, the dialog is removed on the next loop pass, after this
                    // preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null uri that differs from the last one the metadata task reported as bad.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the fetch state and, on the handler, swaps the progress dialog for the track info
     * dialog after filling the fields that onPrepareDialog reads. result may be empty shoutcast
     * info and tags may be null.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final AudioItem tags) {
        trackInfoTask = null;
        pendingItem = null;

        // Posting to the handler runs the dialog changes on the main thread after the current
        // callback returns.
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Shoutcast stats are added only for a real result; ShoutcastInfo.none() gives
                    // just the title.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Example: item "Radio One" with song "Artist - Song" gives a title of
                        // "Radio One", two line separators, then "Artist - Song"; an empty song
                        // title leaves just "Radio One".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcastInfo =
                                getString(result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        newLine + getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Without tags these become empty strings, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new fetch always opens at the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the playlist and, when the adapter has an item there and the service
     * exists, gives the service this playlist and starts that track. Nothing plays while the
     * service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter only to confirm the row exists; the service receives
        // the index, not the item.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // tell audio service to play selected item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent also serves as the binding intent below if the service is not bound
            // yet.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the reference makes refreshPlaybackUi, or the Preparing broadcast, write
            // the new track's title.
            trackTitleView = null;
            // When not bound, the UI refresh waits for onServiceConnected; when bound, it happens
            // now.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The group id of each entry names the action and the item id carries the row position, which
     * onContextItemSelected reads back. Example: Share on row 7 is added as group 4 with item id
     * 7.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device; notification and alarm
            // entries do not.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the row position taken from the item id; each handled group
     * returns true, and unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm follow one path: without write-settings
                    // access the settings request comes first, otherwise the storage permission
                    // check.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Uses the same title, artist, album, year and uri text as the
                                // share option, wrapped in the listening_to string.
                                String shareText = buildNowPlayingText(item);

                                // if we didn't get anything, share a simple message
                                if (shareText.length() == 0) {
                                    // Falls back to the listening_to text built from the name
                                    // ThemeColors.getColorName gives for stationIndex.
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track Info
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Setting pendingItem before showing the progress dialog is what makes
                            // onPrepareDialog start the fetch for this item.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from others,
                            // since PendingIntents for the same component and action with an equal
                            // request code are reused with their old extras.
                            final int requestId = RequestCodes.next();

                            // make PendingIntent to start playback on completion
                            PendingIntent autoPlayIntent = null;
                            final Playlist itemPlaylist = playlist;
                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                        itemPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93441_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", itemTitle);
                            }

                            // The playlist reload intent travels inside the play intent as its own
                            // PendingIntent, with another fresh request code.
                            Intent loadIntent = Radio93441_PlaylistManager
                                    .buildLoadIntent(this, "Radio93441_playlist.json");
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            // Fires once the download completes, starting playback of this row in
                            // this playlist.
                            autoPlayIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // When bound, the cache service is asked directly; otherwise the same
                            // request goes to AudioCacheService as an intent, which also starts
                            // it.
                            if (cacheService != null) {
                                // add item to download queue and cache
                                cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                // queue up the audio cache request
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A plain download with autoplay off; bound and unbound cases mirror
                            // the download-then-play group.
                            if (cacheService != null) {
                                // add item to download queue and cache
                                cacheService.downloadFile(item.uri);
                            } else {
                                // queue up the audio cache request
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Delete
                    if (playlist != null && cacheService != null) {
                        // Deletion needs a bound cache service; with none bound nothing happens,
                        // unlike group 19, which falls back to an intent.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrackAt(position);
                    // Play from the menu uses the same path as tapping the row.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            position)) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    // Mark Unplayed
                    if (audioService != null && playlist != null) {
                        boolean didUncache = false;

                        // For the current track, playback is stopped before its saved progress is
                        // reset to 0; for any other row only the progress is reset, and only with
                        // a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                            didUncache = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                            didUncache = true;
                        }

                        if (didUncache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Groups not listed here are passed to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it as JSON
     * afterwards, and broadcast PLAYLIST_EXPANDED; the refresh spinner runs until that broadcast
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.pridetia.britishradio.Radio93441.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93441_PlaylistManager.class);

        // A playlist with the path, shuffle order and owner but no resource entries is placed in
        // the manager before the expand request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93441/radio_playlist_461289_504518_93441";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93441_PlaylistManager
                .setLoadedPlaylist(expander.build());

        // The manager gets the resource ids, not the arrays, for file, title, description and
        // type.
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93441_track_files);
        loadIntent
                .putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio93441_track_titles);
        loadIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93441_track_descriptions);
        loadIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93441_track_types);

        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93441_playlist.json");
        // Saving after expansion means a later loadPlaylist can read the result from
        // Radio93441_playlist.json.
        loadIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * With the menu not created yet, refreshAnimating stays true and onCreateOptionsMenu calls
     * this again; once the action view is expanded the flag is cleared.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the refresh action view if present and clears the pending-start flag in either
     * case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than maxAgeMillis, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.pridetia.britishradio.Radio93441.PlaylistManager.action.LOAD", null,
                this, Radio93441_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93441_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist to save is handed over through the manager's static slot before the save intent
     * starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.pridetia.britishradio.Radio93441.PlaylistManager.action.SAVE", null,
                this, Radio93441_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93441_playlist.json");
        Radio93441_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it
     * and copying the service's playback state. When the service's list matches neither the
     * activity's playlist nor newPlaylist, the service is left unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A match with the activity's playlist skips the index work and goes straight to
                // copying the state.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to a uri match when the item is not found as an equal
                                // item, so an entry with changed details is still found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached only when the service already holds a playlist; with none, newPlaylist
                // is handed over as it is.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Puts the playlist into the list adapter, creating it on first use, scrolls to the row saved
     * in listIndex, and runs a pending autoplay when the service is ready.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its context, row-click listener and context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93441));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int firstVisibleItemIndex = 0;

        // get current playlist position from shared preferences
        SharedPreferences playerPreferences = getPreferences(Context.MODE_PRIVATE);
        if (playerPreferences != null) {
            // Defaults to row 0 when nothing was saved yet.
            firstVisibleItemIndex = playerPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        // if autoStartPending is true, start playing now
        if (playlist != null && audioService != null) {
            // As in onServiceConnected: a requested track index wins over the plain autostart of
            // track 0, each is cleared after one try, and playback starts only if the service is
            // stopped or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * App-wide preferences file where the shuffle and repeat modes are kept, separate from the
     * activity's own preferences used by savePlaybackState.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Resolves shuffle order in order of precedence: saved PLAYLIST_MODE, then the current
     * playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Starts from the saved mode; when none is saved, the fallbacks below run.
        SharedPreferences preferences = getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws on a saved name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            // if playlist has an order set it
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // try getting playlist from audio service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Formats an item for sharing as the title, then artist, album and year in parentheses, then
     * the uri for remote items, wrapped in the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999", remote uri u gives "Song (A, 1999) u" before wrapping.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                nowPlayingText = trackTitle;
                // Only the parts that are present are joined by ", ", so no empty slots or stray
                // commas appear.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {
                            nowPlayingText += (", " + trackAlbum);
                            if (hasYear) {
                                nowPlayingText += (", " + trackYear);
                            }
                        } else if (hasYear) {
                            nowPlayingText += (", " + trackYear);
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasYear) {
                            nowPlayingText += (", " + trackYear);
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, the uri alone is used; with neither, the wrapped text is built
                // from an empty string.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        String radioText = getString(R.string.listening_to, nowPlayingText);

        return radioText;
    }

    /**
     * Inflates the radio options menu, pins or removes the share action, and keeps or removes the
     * refresh action; the kept refresh item is stored so the spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // A spinner that was requested before the menu existed is started now that the item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the base class with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, refresh, the shuffle and repeat choices and stop. Items left unhandled go to
     * the superclass; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;

                // try to get the appropriate message
                String nowPlayingText = "";
                // With a current track in the service, its now-playing text is shared unless it is
                // the no-track placeholder, followed by the item's uri when remote.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // if player is playing get title from player
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // if the item's URL can be shared, add it as well
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // if player is not playing use selected playlist item, if any
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a current track, the selected playlist item is formatted by
                        // buildNowPlayingText.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // if we didn't get anything, share a simple message
                if (nowPlayingText.length() == 0) {
                    // Last resort when neither source yielded text.
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, stationIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                handled = true;
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                handled = true;
                // tell audio service to stop
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by checkPermissionThenSetRingtone; on a
     * grant the stored track gets that sound, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including a denial or a code not
        // used here.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // nothing to do here, all restore-state work is in onCreate()
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, the failed uri, the dialog text
     * and scroll, refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only written when a fetch is pending, so a restored null means none was.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is meant to be showing;
        // otherwise no scroll value is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Saved under the key StartProgressWhenActionReady and read back into refreshAnimating.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service is playing this activity's
     * playlist, so events from another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                    intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // on null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button right away and resets
                        // the time to 0:00 before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // refreshPlaybackUi restarts the one-second progress loop for the now
                        // playing track.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // A paused track shows play and blinks its time text until another state
                        // stops the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        // Stopped resets progress and buttons and halts the blink; the title is
                        // blanked unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their playing indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is shown on the seek bar when one is present and always in
                    // the time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; while stopped, any other text
                    // is blanked unless the title already shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; an error without text
                    // leaves the title as it is.
                    String errorText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's ringtone-set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it tells whether the
                // service was on the old list, or had none.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat off and the saved or current shuffle
                // order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio93441_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static slot supplies the object; with none there, the
                    // broadcast changes nothing.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated first so its current track stays selected in the new
                    // list before the rows are redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list, with its mode settings applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if playlist could not be loaded, expand it now
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case but without saving, since the expand request
                // already asked the manager to save; the spinner stops whether or not a playlist
                // arrived.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio93441_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // if currently playing, refresh audio service with new playlist
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on
     * storage and with what the audio service is doing; it reports whether anything changed so the
     * rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and bound services the pass reads.
         */
        Radio93441 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass and apply to every item.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For another playlist the current item is AudioItem.empty(), so no row of
                    // this list counts as the one playing.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // reconcile the cache flags with the files on storage
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone; a DOWNLOADED item without the flag gets it when the
                                    // file exists and is reset to NONE when it does not.
                                    if (!(storageAvailable && activity.cachedFileExists(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is a downloadable file, not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Example: an item still marked PLAYING after the service
                                    // moved to another track is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped current item is skipped by continue without being marked.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags and downloaded states are
                    // reconciled; play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Items whose flag already matches the storage, and items that are
                                // neither cached nor DOWNLOADED, are skipped with continue, so
                                // changed is set only for records that were written.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is read in onPostExecute to decide whether the list needs a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled pass or one that changed nothing leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
