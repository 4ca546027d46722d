/*
 * Runs a radio playlist screen. The tracks appear in a RecyclerView, and playback goes through a
 * bound AudioService that is driven with start-service intents. The service's local state
 * broadcasts are mirrored into the title, time text, seek bar and play/pause buttons. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio93293_PlaylistManager. The manager's results return as broadcasts and are handed to the
 * service so both can share one playlist instance. Binding and receiver registration happen in
 * onStart and are undone in onStop, and fresh-launch autoplay runs once, from whichever of
 * updateAdapter or onServiceConnected first has both a playlist and a service. Each track's
 * context menu offers track info dialogs, sharing, cache actions, and setting the track as a
 * ringtone, notification or alarm sound after a write-settings and storage permission chain.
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

public class Radio93293 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Keys in the activity's own private preferences. savePlaylistPosition writes all three, while
     * updateAdapter reads back only the list index to scroll the list to the row last seen at the
     * top.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * File name the playlist manager uses for the saved expanded playlist; every LOAD, SAVE and
     * EXPAND intent sent from this activity carries it in the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Radio93293_playlist.json";
    /**
     * Index file the cache service is pointed at as soon as it binds; the per-activity file named
     * in cacheServiceConnection is passed to mergeAndDelete right after.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

    // State to save/restore
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the track info keys bring back an
     * open info dialog, or a lookup that was still running, with its texts and scroll offset after
     * a rotation.
     */
    private static final String STATE_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean firstLaunch = true;

    /**
     * True when the track resources describe a playlist the manager has to expand; it decides
     * whether onStop saves, whether onRestart reloads, and whether the refresh item stays in the
     * options menu.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first of updateAdapter
     * or onServiceConnected that has both a playlist and a bound service consumes it to start
     * track 0.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared on every pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, null until the menu is built or when refresh is not
     * offered; expanding its action view serves as the progress spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
     * can start it once the item exists; it is also saved across rotation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item is kept in the options menu; onCreate sets it for every expandable
     * playlist.
     */
    private boolean refreshNeeded;

    /**
     * -1 means not yet resolved; onCreate fills it once, and the share fallback text uses it.
     */
    int themeIndex = -1;

    /**
     * The playlist shown in the list. When the bound service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance, so index and state changes
     * made by either side are seen by both.
     */
    private Playlist playlist;

    private CacheSession cacheHandle;
    private CacheSyncTask cacheTask;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Codes 1 to 3 serve both as the sound type picked in the context menu and as the runtime
     * permission request code, so onRequestPermissionsResult can tell which sound to set; 50 marks
     * the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Sound type and track index waiting for a permission answer; -1 in both means nothing is
     * pending, and each way out of the permission flow resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound follows the connection callbacks; serviceBindRequested keeps onStart from
     * binding again while a bind is still in flight, and onStop clears both after unbinding so the
     * next start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text put into the track title view; it is saved across rotation and compared with the
     * no_track text to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Milliseconds between progress updates while playing, so the time text and seek bar refresh
     * once a second.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * These flags gate which context menu items onCreateContextMenu offers and whether
     * onContextItemSelected acts on them; the ringtone item also needs telephony, and
     * shareMenuVisible decides whether the options menu keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blink tick; the tick shows the time view when it is true and hides it when
     * it is false.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so it runs on the main thread; task listeners post their dialog
     * changes through it so those run there no matter which thread calls them.
     */
    final private Handler mainHandler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none, and it returns to -1 once an autoplay attempt has consumed it.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this local manager, so only broadcasts
        // sent inside this app's process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the toolbar
        setToolbarTitle(R.string.Radio93293_activity_title);

        // Setup playback controls
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        // The play, pause and stop controls come from a separate layout inflated into this stub;
        // when inflation yields no view, the stub is hidden so no empty bar remains.
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            if (playbackControls.inflate() == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if the field is still unset and gets this activity as
        // click handler, so onClick can dispatch by view id.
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

        // Setup adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value set earlier is kept.
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getAccentColor(this);
        }

        // Restore state
        boolean restored = false;
        // Restores what onSaveInstanceState wrote. A saved trackInfoItem means a track info lookup
        // was still running, which counts as restored; a saved status text is put back into the
        // title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
            restored = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // AutoPlayTrack is honoured only when there is no saved state, so a rotation never
        // restarts a track.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoplay if not restoring a previous instance
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load a saved playlist if the playlist can be expanded.
        // Otherwise, build the playlist from the track resources.
        if (!Radio93293_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the playlist manager idle, an expandable playlist is requested asynchronously
            // and arrives later through PlaylistManagerReceiver, while a plain playlist is built
            // here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio93293_track_types, R.array.Radio93293_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes;
                // loadPlaylist sends it as the MAX_AGE_MILLISECS extra.
                long maxPlaylistAge = 1000 * 60 * 60 * 24; // 1 day
                // A zero age is sent instead of one day when a track info dialog is open or a
                // lookup was running before the restart.
                if (showingTrackInfo || restored) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with the effective shuffle mode and repeat off, then fills the adapter,
                // which also tries autoplay if the service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93293/radio_playlist_461289_504518_93293";
                Playlist.PlaylistExpander trackExpander = expander.withResources(
                        this, R.array.Radio93293_track_files, R.array.Radio93293_track_titles,
                        R.array.Radio93293_track_descriptions, R.array.Radio93293_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // A load or expansion is already running, so no second request is made; its result
            // arrives as a broadcast. On a restore the saved expandable flag is kept as it was.
            if (savedInstanceState == null) {
                // Only recheck expandability when not restoring a previous instance
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio93293_track_types, R.array.Radio93293_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner, or parks the request in progressPending until the menu exists.
            if (Radio93293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use volume controls for music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation
        Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the swatch's text color when one is
        // available.
        applyThemeColors(-1);
    }

    /**
     * Sets the adapter on the RecyclerView
     */
    private void updateAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, so view holders
        // are reused; it then scrolls to the saved top row and runs any pending autoplay once the
        // service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio93293);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved yet.
            int lastIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; when the service binds later,
        // onServiceConnected makes the same check instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. E.g. stopped gives true whatever
                // sameAsPlaying is; paused with sameAsPlaying true gives false, so a paused
                // session of this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when it did not start, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either autoplay branch, so the fresh-launch autoplay cannot fire a
            // second time from here or from onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; it is a named file, separate from the getPreferences
     * file that stores the list position.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        SharedPreferences prefs = preferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name must match a ShuffleMode constant exactly, since valueOf throws
            // IllegalArgumentException for any other string.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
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

    /**
     * Called before onStop()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position
        savePlaylistPosition();

        // Cleared on every pause; on a configuration change onRetainCustomNonConfigurationInstance
        // comes after onStop and sets it again.
        retainingInstance = false;
    }

    /**
     * Saves the last playlist position.
     */
    private void savePlaylistPosition() {
        // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
        // along with the playlist's playback state name and current index; commit writes
        // synchronously, so the values are stored before this method returns.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is playing the current playlist.
     */
    private boolean isPlayingPlaylist() {
        // Most broadcast handling and UI updates are gated on this, so nothing is mirrored while
        // there is no service or playlist, or while the service holds a different playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Called after onCreate or after onStop when the app is visible
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change made elsewhere takes effect when the screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Binding only when neither bound nor already requested keeps repeated starts from
            // stacking binds; BIND_AUTO_CREATE creates the service if it is not running.
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra travels with the bind intent, and playTrack later binds with
            // its own play intent instead.
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Setup filtered AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver; TRACK_CHANGED is
            // registered but has no handling there.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup filtered SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Setup filtered PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error outcomes from the playlist manager all come
            // back through this one receiver.
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already bound; otherwise onServiceConnected
        // does it when the bind completes.
        updatePlaybackUi();
    }

    /**
     * Called before onDestroy()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Tell the playlist manager service to save the playlist to disk if needed.
        if (playlistExpandable && !Radio93293_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; an expansion sent by
            // expandPlaylist asks the manager to save on its own with SAVE_AFTER_EXPANDING.
            savePlaylist();
        }

        // Stop the background task that checks the status of the cache
        if (cacheTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled
            // between tracks, and a cancelled task does not redraw the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService and release the receivers
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again instead of assuming a live
            // connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the progress updates; onStart restarts them through updatePlaybackUi.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The paused blink restarts in onServiceConnected after the next bind.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulled so the views are looked up again after the next start; updatePlaybackUi also
        // refreshes the title from the service only when trackTitleView is null, so this forces a
        // fresh title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any parked request, since the menu item may not survive
        // while stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops any running track info lookup and drops the item and service references held by
        // this instance before the base class tears it down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return, and ads are refreshed first. The
        // manager's last status picks the step: after an expansion a new expansion is requested,
        // after a save the file is reloaded with the one-day limit of 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93293_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
        // Colors the playback controls background when a swatch color is available
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Passes the swatch's text color on; -1 makes applyThemeColors fall back to the toolbar
        // theme instead.
        applyThemeColors(bodyTextColor);
    }

    private void applyThemeColors(int bodyTextColor) {
        // If no color is given, get the body text color from the toolbar theme.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = bodyTextColor;
            }
        } else {
            textColor = bodyTextColor;
        }

        // Derive the secondary color from the toolbar theme
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }

        // Set the body text color of the playback controls.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Controls button click handler.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            // Play hands the current playlist to the service first, then asks it to play the
            // playlist's current index, or 0 without a playlist; before the service is bound the
            // click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the service changes track; otherwise only
            // the local current index moves and the list redraws to show the new selection.
            // Without a playlist a toast explains.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the effective mode that getPlaybackMode returns, so a saved preference
            // wins over the playlist's own field.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click moves on from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Three clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist
            // counts as OFF, so the first click then selects ONE_TRACK.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called every time showDialog runs, so the info dialog is refilled from the trackInfo
        // fields, which survive rotation through the saved state.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set up the title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Setup the artist field
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional field shows its heading, underline and text only when its value is
                // non-empty; otherwise all three are GONE so no empty section remains. The same
                // pattern repeats below for album, year, stream status and description.
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Setup the album field
                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Setup the year field
                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Setup the shoutcast field
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Setup the description field
                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the previous scroll Y position if necessary
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out; before
                            // layout the scroll view has no content height to move within.
                            scrollView.post(new Runnable() {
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
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            // The lookup starts here, since onContextItemSelected sets trackInfoItem and then
            // shows this progress dialog; without an item a toast reports that no info can be
            // found.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams query stream status instead of tags. A stream whose uri equals
                // lastBadHtml, or whose uri is null, gets empty status info at once without any
                // request.
                if (item.type.isLiveStream()) {
                    // Skip the status page of a stream whose page previously failed
                    if (isHtmlChanged(item.uri)) {
                        trackInfoItem = item;

                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {
                                // A non-null badHtml records this stream's uri, so its next lookup
                                // is skipped.
                                if (badHtml != null) {
                                    lastBadHtml = item.uri;
                                }
                                showShoutcastInfo(item, shoutcastInfo);
                            }
                        };
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // No tags read: the item's own fields are shown.
                            final AudioItem tags = (details != null) ? details : item;
                            final String titleText = tags.title, albumText = tags.album, artistText = tags.artist,
                                    yearText = tags.year, descriptionText = tags.description;
                            // Cleared before posting, so cancelling the progress dialog from now
                            // on finds no task and the posted removal below takes over.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_INFO);
                                        // Tag values win, with the item's own title and
                                        // description as fallbacks when a tag is empty; the stream
                                        // status field is blanked because this is not a stream.
                                        trackInfoTitle = (titleText != null && titleText.length() > 0)
                                                ? titleText : item.title;
                                        trackInfoAlbum = albumText;
                                        trackInfoArtist = artistText;
                                        trackInfoYear = yearText;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription =
                                                (descriptionText != null && descriptionText.length() > 0)
                                                        ? descriptionText : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String itemUri = item.uri;
                            // The asset path joins the playlist folder and the item uri, e.g.
                            // folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                            // leaves the uri alone.
                            String assetPath = (playlist != null) ? playlist.folder : null;
                            String assetName = (assetPath != null && !"".equals(assetPath)) ?
                                    assetPath + "/" + itemUri : itemUri;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below that drops the dialog and shows a toast.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_INFO);
                                        showToast("Unable to find local file: " + item.title);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read from its uri
                        // by StreamInfoTask, which reports through the same listener.
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_INFO);
                            showToast("Unable to determine current track info");
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null url that differs from the last stream whose status page was bad; a
     * null url counts as unchanged, so it skips the lookup too.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state, then on the main handler replaces the progress dialog with the info
     * dialog. With real status, the title gets the current song after a blank line, and the status
     * text lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line. With null or empty info only the item title and description show.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String shoutcastData = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder infoText = new StringBuilder();
                        // A non-zero status reads as online and zero as offline.
                        infoText.append((shoutcastInfo.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate));
                        shoutcastData = infoText.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    // Tag fields are blanked because stream items show only their status and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Texts of the track info dialog and its scroll offset; onSaveInstanceState and onCreate carry
     * them across rotation, and showingTrackInfo marks the dialog as open so it can be refilled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item being looked up and the task doing it; they are set while a lookup runs and cleared
     * by each completion path, by cancelling the progress dialog, and in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Uri of the stream whose status page last came back bad; volatile so a write from another
     * thread is seen by the main thread, and it is saved across rotation.
     */
    volatile String lastBadHtml;

    /**
     * Marks the instance as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup saves its item, and onCreate treats its presence as the restored
        // case that requests the playlist with a zero age.
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_INFO, trackInfoItem);
        }
        outState.putString(STATE_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the live view at save time, so the reopened dialog
            // lands on the same spot.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Receives status and control broadcast events from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen mirrors playback of
            // its own list only.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button, stops the
                    // blink and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blink, which keeps running
                    // until Preparing, Stopped, Playing or onStop stops it.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; the same value sets the seek bar and, through
                    // TimeFormatter, the time text, and only the text is updated when no seek bar
                    // is known.
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, new text is replaced by a
                // blank unless no_track already shows, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the extra is present.
                String errorText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // samePlaylist is computed against the old playlist before it is replaced: true
                // when the service holds nothing or holds the list being replaced, so the service
                // follows the newly loaded list.
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                // A loaded list always starts with repeat off and the effective shuffle mode,
                // whatever modes the saved file had.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The loaded list is handed over through a static slot on the manager, not in the
                // broadcast intent.
                Playlist newList = Radio93293_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateAdapter();

                    // Save playlist in case any changes were needed
                    savePlaylist();

                    // Put the new list in the audio service, if any
                    if (samePlaylist) {
                        // samePlaylist can only be true when audioService was non-null, so no
                        // further null check is made here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // After a reload the paused blink restarts if the service is still paused on
                    // this list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so an expansion is requested, which also shows the
                // spinner.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newList = Radio93293_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case no save is sent here; the expand request already
                    // asked the manager to save after expanding.
                    updateServicePlaylist(playlist);
                    updateAdapter();

                    // Put the new list in the audio service, if any
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress spinner
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

    /**
     * Puts a newly loaded playlist in the audio service, keeping the current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound service and a new list. A service with no list simply gets the
        // new one. If the service's list matches the activity's current list, only the playback
        // state is copied before installing. Otherwise the new list is installed only when it is
        // the same playlist as the service's, with the current track carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise that item is looked up in the new list by item, then by uri.
                    // E.g. index 4 now holding a different item leads to a lookup that might
                    // return 6, and 6 becomes current; an index is applied only when isValidIndex
                    // accepts it.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    /*
                     * If the current track of the old list no longer matches the
                     * service's track, look the track up in the new playlist.
                     */
                    if (trackIndex == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Update the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Put the new list in the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips titleBlinkOn and shows or hides the time view, so two ticks make one
        // blink; every place that stops the timer forces the view visible again.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Called when a track in the playlist has been clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same listener, which tells them apart by its which argument; back
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * "Radio" lowercased plus the suffix gives radio_event.
     */
    private static String analyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view acts as the spinner. Before the menu exists
        // there is no item, so the request is parked in progressPending; onCreateOptionsMenu calls
        // back here once the item exists, and that call clears the flag.
        boolean startNow;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startNow = false;
        } else {
            startNow = true;
        }
        progressPending = startNow;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also stops a parked request from starting the spinner when the menu is
        // built later.
        progressPending = false;
    }

    /**
     * Requests an expanded version of the playlist from the playlist manager.
     */
    private void expandPlaylist() {
        // Builds a template playlist with the same path, modes and owner as the resource playlist
        // and parks it in the manager's static slot, then sends the resource array ids so the
        // manager expands and afterwards saves it. The outcome arrives as PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93293.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93293_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93293/radio_playlist_461289_504518_93293";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist templatePlaylist = expander.build();
        Radio93293_PlaylistManager.setLastPlaylist(templatePlaylist);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93293_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93293_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93293_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93293_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Saves the playlist to disk.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static slot, so setLastPlaylist runs before
        // the SAVE intent is started.
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93293.PlaylistManager.action.SAVE",
                null, this, Radio93293_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93293_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests the saved playlist from the playlist manager.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        // Passes maxPlaylistAge as the MAX_AGE_MILLISECS extra; the outcome comes back as
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93293.PlaylistManager.action.LOAD",
                null, this, Radio93293_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each item's id is the track index and its group the action that onContextItemSelected
        // switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index gets
        // no items at all.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only when ringtones are allowed and the device has
            // telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        AudioItem audioItem;
        // An id of -1 is not a track row, so the base class handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Each sound type first needs write-settings access; without it the user is asked
                // to grant it, and the flow resumes in onActivityResult with the remembered type
                // and index.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is the formatted track label, with the listening_to
                            // color-name text as the fallback when it is empty.
                            String shareString = formatTrackLabel(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for this item.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents apart; PendingIntents with equal intents and the same
                        // request code are matched as one, since extras do not count.
                        int seqNumber = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String autoPlayTitle = audioItem.title;
                        // A PLAY intent for this index, carrying the playlist id, manager prefix
                        // and a PendingIntent that loads the saved playlist, is wrapped in a
                        // PendingIntent and handed to the cache download as its autoplay intent.
                        intent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93293_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Radio93293_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, seqNumber, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; when it is not bound, the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null) {
                    boolean fromCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (fromCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean fromCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (fromCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean fromCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (fromCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // For the current track playback is stopped directly and its saved
                        // progress set to 0; for any other row only the progress is reset, and
                        // without a cache service nothing happens.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(index), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Managed dialog ids for showDialog: GET_INFO is the progress dialog shown while a lookup
     * runs, SHOW_TRACK_INFO the result dialog.
     */
    private static final int DIALOG_GET_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_SHOW_TRACK_INFO) {
            AlertDialog.Builder builder;
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_note_dark);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing showingTrackInfo on OK or cancel keeps a later save from recording
                    // the dialog as still open.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        } else if (id == DIALOG_GET_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog so
                    // it is built fresh next time; once a result has cleared the task, the posted
                    // removal handles it instead.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_INFO);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // The refresh item is kept only while refreshNeeded; a spinner request parked in
        // progressPending before the menu existed is started here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // actionSet false lets the base class handle the item; the shuffle items set their mode
        // and still pass the item on.
        boolean actionSet = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:

                // Stop playback
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionSet = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionSet = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionSet = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionSet = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionSet = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionSet = true;
                }
                break;
            case R.id.refresh:

                // Save current position
                savePlaylistPosition();

                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                actionSet = true;
                break;
            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionSet = true;
                break;
            case R.id.share:
                String shareString = "";
                // While the service has a track, the text is the listening_to form of the
                // now-playing text (unless that is no_track) plus the item's uri when it is
                // remote; otherwise the playlist's current item is formatted by formatTrackLabel,
                // and the color-name text is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 &&
                            !shareTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareString.length() > 0) {
                                shareString += " ";
                            }
                            shareString += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = formatTrackLabel(currentItem);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                actionSet = true;
                break;
            default:
                break;
        }
        if (!actionSet) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Plays a track from the playlist.
     */
    private void playTrack(int index) {
        // The index is set on the playlist before the service is told, so the service plays the
        // row that was chosen.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter supplies the item; without an adapter, or with no item at that index,
            // nothing starts.
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so updatePlaybackUi rereads the now-playing text into the title.
            trackTitleView = null;

            // Bind to the service if it isn't bound yet
            if (!serviceBound) {
                // Not bound yet, so the bind reuses the play intent and the UI refresh is left to
                // onServiceConnected.
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Monitors the connection to the {@link AudioService}.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds a reference to the service; the checks below allow for a null
            // service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the current time if playback is paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Give the playlist to the service, or use the service's copy of the same playlist
            if (playlist != null && audioService != null) {
                // A service with an empty list gets this playlist; a service already holding the
                // same playlist keeps its instance, which this activity and its adapter adopt so
                // both see one index and state.
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                // This repeats the autoplay from updateAdapter for the case where the playlist was
                // ready before the service bound, and it clears the flags so the track starts only
                // once. As there, it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameAsPlaying;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Monitors the state of the {@link AudioCacheService}.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared index file and passes the per-activity file
            // to mergeAndDelete.
            cacheService.selectFile(CACHE_INDEX_FILENAME);
            cacheService.mergeAndDelete("Radio93293_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private int displayRotation = -1;
    private void updateControlButtons(boolean playing) {
        // Pause shows only while playing on this playlist; in every other case play shows, so with
        // both buttons present exactly one is visible.
        boolean updateUI = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updateUI) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updateUI) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seekbar progress and the current time field.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position on each run, showing 0:00 for -1. It reposts itself every
            // PROGRESS_UPDATE_INTERVAL ms only while the service is playing, so the chain ends by
            // itself on pause or stop, and updatePlaybackUi starts it again.
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Updates the track title, current time and control buttons from the audio service.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is set only when trackTitleView is null, that is after onStop or
                    // playTrack dropped it; otherwise broadcasts keep the title current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    setCurrentTime((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // This starts the self-rescheduling progress updates; any pending
                            // chain is removed first so only one runs.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns a formatted track label string
     *
     * @param item the item to format
     * @return the formatted description string
     */
    private String formatTrackLabel(AudioItem item) {
        // Builds title (album, artist, year) from the non-empty parts only, then appends the uri
        // for remote items; without a title the uri alone is used. E.g. title T, no album, artist
        // A and year Y give T (A, Y). The result is always wrapped in the listening_to string.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    String url = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                result += title;
            } else {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    url = "";
                }
                result += url;
            }
        }
        return getString(R.string.listening_to, result);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as without.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if the cached file for the given name exists on disk.
     */
    private boolean isFileCached(String fileName) {
        // True only with a bound cache service, a non-empty name and a file present at the path
        // the service maps it to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Remembers the sound type and track, then asks first; OK opens the system write-settings
        // screen for this package, and onActivityResult continues with the remembered pair.
        // Cancel, back or any other button clears it.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setSoundWithPermission(int type, int index) {
        // Second step of the chain, checking storage write permission. If missing, the request,
        // after an explanation dialog when the platform suggests one, uses the sound type as
        // request code, and onRequestPermissionsResult sets the sound; if granted, the sound is
        // set at once and the pending pair cleared.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat
                .checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissionsArray = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                ActivityCompat.requestPermissions(
                                        Radio93293.this,
                                        permissionsArray, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissionsArray = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(
                        this, permissionsArray, type);
            }
            return;
        }
        // Maps the request code to the matching RingtoneManager type.
        switch (type) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param index track index
     * @param type  ringtone type
     */
    private void setRingtone(int index, int type) {
        // External storage must be mounted, and live streams are refused with a toast. Ringtones
        // also need telephony; notification and alarm sounds do not. The item, playlist folder and
        // type go to SetRingtoneService, whose result comes back to SetRingtoneReceiver.
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Without telephony only the ringtone type is refused.
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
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
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A sound request resumes with pendingTrackIndex when the first result is granted; an
        // empty result array, which the platform returns when the request is interrupted, counts
        // as denied. The pending pair is cleared either way.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access was granted and a request is pending, the
        // storage step follows; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing; the single Toast is created on first use and its text
        // replaced each time.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates the activity's list, the service's list, which may be the same instance, and the
        // PLAYLIST_MODE preference that getPlaybackMode reads first, so the choice survives
        // restarts and playlist reloads.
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
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
        // Applies the mode to the service and the activity's list and stores it as REPEAT_MODE;
        // playlist loads and expansions still reset the list to repeat off.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Synchronizes the cache states of the playlist tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93293 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns true when any cache entry changed, so onPostExecute redraws the list once
            // instead of per track.
            Playlist playlist = activity.playlist;
            boolean updateAll = false;

            if (playlist != null && activity.cacheService != null) {
                boolean syncChecked = CacheSettings.isCacheEnabled();
                boolean downloadChecked = CacheSettings.isAutoDownloadEnabled();
                // With a service, each entry is also matched against playback; the current item
                // comes from the service only when it is playing this list, otherwise
                // AudioItem.empty() stands in for it.
                if (activity.audioService != null) {
                    // Get the track item of the current track (if any)
                    boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int endPosition = activity.playlist.size();
                    for (int i = 0; i < endPosition && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // Only tracks known to the cache are reconciled. E.g. an entry flagged
                        // cached whose file is gone, or with caching off, loses the flag; a
                        // DOWNLOADED entry without the flag gets it if the file exists, else drops
                        // back to NONE.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // The flag is set, but the file may not actually be available
                                if (!(syncChecked && activity.isFileCached(uri))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updateAll = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Is the file still in the cache. If so, update the flag;
                                // otherwise, reset the status to NONE.
                                if (syncChecked && activity.isFileCached(uri)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateAll = true;
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued tracks start downloading when auto-download is on and the
                            // track is downloadable and not a live stream.
                            if (downloadChecked && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!currentList || !isCurrentTrack)) {
                                // A track still marked as playing that isn't the current track is stopped
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updateAll = true;
                            }
                        }
                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (currentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateAll = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService
                                        .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updateAll = true;
                            }
                        }
                    }
                } else {

                    // Don't have an active audio service, so use the playlist
                    int endPosition = activity.playlist.size();
                    // Without a service only the cached flag and DOWNLOADED state are reconciled;
                    // entries whose flag already matches an existing file are skipped.
                    for (int i = 0; i < endPosition && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (syncChecked && activity.isFileCached(uri)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (syncChecked && activity.isFileCached(uri)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateAll = true;
                        }
                    }
                }
            }

            return (Boolean) updateAll;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground; a cancelled task leaves the list as it is.
            boolean updateAll = (Boolean) result;

            if (isCancelled()) {
                return;
            }
            if (updateAll && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
