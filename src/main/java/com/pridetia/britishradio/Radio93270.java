/*
 * Presents a radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it intents. The playlist is either built at once from resource
 * arrays, or loaded and expanded by the Radio93270_PlaylistManager service, which answers through
 * local broadcasts to PlaylistManagerReceiver; that receiver passes the playlist to the adapter
 * and to the audio service. Playback state comes back through AudioServiceReceiver broadcasts and
 * a once-a-second progressRunnable. onStart binds both services and registers the receivers,
 * onStop undoes all of it, and the audio ServiceConnection reconciles the two playlists and runs a
 * one-shot auto-play. Context menus set ringtones after permission prompts, share tracks, manage
 * cached downloads and open track-info dialogs filled by background metadata tasks.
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
 * Also serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so the adapter and the buttons report back into this same instance.
 */
public class Radio93270 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Gates for the set-as ringtone, notification and alarm entries; with the values assigned here
     * those entries are never added to the context menu, and their onContextItemSelected branches
     * do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the per-row Share context entry (group 4); shareOptionEnabled below separately decides
     * whether the toolbar Share action is kept.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Name of the playlist file given to the playlist manager for load and save, and also placed
     * in the nested load intent attached to cache-then-play requests.
     */
    private static final String fileName = "Radio93270_playlist.json";
    private static boolean enabled = true;
    /**
     * Kept in step with the cache ServiceConnection callbacks and cleared again when onStop
     * unbinds.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    /**
     * The three receivers are created in onStart and set back to null in onStop, so their null
     * state tells onStart whether registration is still needed.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private AudioCacheService cacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays need expansion by the playlist manager. In that case the
     * playlist arrives asynchronously, is saved in onStop and is reloaded in onRestart. The value
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Default auto-play request for row 0, set only on a fresh launch that did not come from a
     * notification; refreshPlaylistAdapter or onServiceConnected clears it after one use.
     */
    private boolean autoPlayPending;
    /**
     * Row chosen by the launching intent's AutoPlayTrack extra; -1 means none. It takes priority
     * over autoPlayPending and is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when the framework retains state for a configuration change, and cleared in the
     * next onPause.
     */
    private boolean configChanging;
    private int displayRotation = -1;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null when the menu is not built yet or
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item belongs in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog (id 2) is showing. It is saved across recreation so the
     * dialog's scroll position can be stored and a fresh playlist load can be forced.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It may be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity (the main thread), and used to move dialog
     * changes from metadata task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused so that quick repeated messages replace the current text instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Builds the analytics event name by lowercasing the prefix and adding the suffix: "Radio"
     * becomes "radio", and the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        final String prefix = "Radio".toLowerCase();
        final String suffix = "_event";
        return  prefix + suffix;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved dialog and title state, then either starts an
        // asynchronous playlist load or builds the playlist directly. Finally it records the
        // display rotation and colours the controls.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93270_activity_title);

        // Replaces the controls placeholder with the radio controls layout. With NO_ID as the
        // inflated id, the inflated root keeps whatever id the radio_controls layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubbed = viewStub.inflate();
            if (stubbed == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and each listener is attached only if
        // the view exists, so a layout can leave out any of the three.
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
        // The list view is required: the next lines dereference it without a null check. Fixed
        // size is declared because row changes do not resize the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not resolved yet" sentinel, so the theme lookup happens at most once per
        // instance.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // Becomes true when a track-info lookup was in progress at save time; it forces the
        // playlist load below to use a maximum age of 0.
        boolean trackInfoVisible = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, so the controls show it again before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track extra is honoured only on a first creation; after recreation it
            // is forced to -1 so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-play is allowed only on a fresh start that did not come from tapping a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, the activity chooses a path itself; when it is already loading
        // or expanding, the activity waits for that work's broadcast and does not start a second
        // job.
        if (!Radio93270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93270_track_types,
                    R.array.Radio93270_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Maximum age passed to the manager in milliseconds: 0 while a track-info dialog
                // is showing or pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000, which is one
                // day.
                long maxAge = trackInfoVisible || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            } else {
                // Synchronous path: builds the playlist from the four parallel resource arrays
                // under the fixed asset path. Shuffle comes from preferences, repeat starts OFF,
                // and the owner class name is recorded; the adapter is then created at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93270/radio_playlist_461289_504518_93270";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Radio93270_track_files,
                        R.array.Radio93270_track_titles,
                        R.array.Radio93270_track_descriptions,
                        R.array.Radio93270_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: on a fresh start the expandability is recomputed only so the refresh
            // menu item can be shown. If the manager is expanding, the spinner is requested now,
            // or later once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93270_track_types, R.array.Radio93270_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio93270_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the control colour from the toolbar theme, not from a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a lookup is in flight; its presence on restore marks a pending
        // track-info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the first fully visible row, playback state name and current index to this activity's
     * private preferences; refreshPlaylistAdapter reads listIndex back to restore the scroll.
     * Example: rows 3 to 7 fully visible saves 3.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // nothing is completely visible, fall back to the first item
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind request in the window before onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start without a guard; onStop always unbinds it, so each bind is paired
        // with one unbind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All three receivers listen through LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Works only with a service reference: on a first start audioService is still null and
        // nothing happens. On a restart the reference kept from the earlier bind is used until the
        // new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio93270_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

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

        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (currentTimeView != null) {
            // Removes any pending progress tick so it stops polling the service while the activity
            // is hidden.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            // The blink may have left the time hidden, so it is forced visible when blinking
            // stops.
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing the cached title view makes updateNowPlaying write the title again after the
        // next connection, because it sets the title only when this field is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and drops a deferred spin request, so a reopened menu does
        // not show stale progress.
        clearRefreshAction();
    }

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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Codes 1 to 3 serve both as context-menu group ids and as runtime permission request codes,
     * so onRequestPermissionsResult can map a result back to the ringtone type.
     */
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION_SOUND = 2;
    static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, which onActivityResult checks for.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Group id of the track-info entry; selecting it shows the progress dialog, id 3.
     */
    static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ringtone type and row remembered across the asynchronous permission or settings flow; -1 in
     * either means nothing is pending, and every exit path of the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;

    /**
     * Text shown in the track-info dialog; it is filled by metadata callbacks or restored from
     * saved state, then read in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoDialogView;
    int infoScrollY;
    int accentColor = -1;
    /**
     * Track whose info is being fetched; set before showDialog(3), which reads it in
     * onPrepareDialog, and cleared when the lookup ends.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;

    /**
     * Background colour applied to the controls bar when a toolbar swatch is ready.
     */
    private int toolbarColor;
    /**
     * Starting tint for the controls, used until applyToolbarColor resolves a colour from the
     * theme or a swatch.
     */
    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;


    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist (these may be the
     * same object), stores it under PLAYLIST_MODE, and shows a toast only for non-empty text. The
     * menu paths pass null, so they change the mode without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * A fixed preferences file name, not the per-activity file that getPreferences uses, so
     * shuffle and repeat settings stored here are shared by every class that opens the same name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: stored preference, then local playlist, then
     * service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores it under
     * REPEAT_MODE; the toast rule is the same as in setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                String trackInfo =
                        getString(R.string.audio_context_menu_track_info);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        trackInfo);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isTelephonyUnavailable() to be true, which holds when
            // there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && isTelephonyUnavailable()) {
                String setAsRingtone = getString(R.string.audio_context_menu_ringtone);
                contextMenu.add(REQUEST_RINGTONE, position, 0, setAsRingtone);
            }
            if (notificationMenuEnabled) {
                String setAsNotification =
                        getString(R.string.audio_context_menu_notification_sound);
                contextMenu.add(REQUEST_NOTIFICATION_SOUND, position, 0, setAsNotification);
            }
            if (alarmMenuEnabled) {
                String setAsAlarm = getString(R.string.audio_context_menu_alarm_sound);
                contextMenu.add(REQUEST_ALARM_SOUND, position, 0, setAsAlarm);
            }
            if (shareMenuEnabled) {
                String share = getString(R.string.audio_context_menu_share);
                contextMenu.add(4, position, 0, share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {

            // The three set-as cases share one flow: write-settings access first (API 23 and
            // later), then the storage permission in handleRingtonePermission, then the service
            // call.
            case REQUEST_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            // Stores the row's item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the metadata lookup, and the result replaces it with dialog 2.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        boolean isLiveStream = item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Shares formatted "listening to" text for the row. When the formatted text is empty,
            // it falls back to the accent colour's name; missing playlist or item shows an error
            // toast.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    AudioItem item = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String playingTitle = formatNowPlaying(item);
                            if (playingTitle.length() == 0) {
                                playingTitle = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, accentColor));
                            }
                            String subject = playingTitle;
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                            shareIntent = intent;
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // cache menu
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes, because
                        // PendingIntents that differ only in extras would otherwise match and
                        // replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93270_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Radio93270_PlaylistManager.createLoadIntent(this, fileName);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without auto-play; live streams and non-downloadable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist,
            // so a stale menu on another row cannot pause unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset: if the row is playing, playback stops and the stored progress drops to 0; for
            // any other row only the progress is cleared. The list is redrawn when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed, even when its guard skipped the
        // action.
        return true;
    }

    /**
     * Records the pending type and row, then checks storage permission. If not granted, it shows a
     * rationale or asks directly with the type as request code. If granted, it sets the sound at
     * once and clears the pending state.
     */
    private void handleRingtonePermission(int mediaPlayerType, int position) {
        pendingPermissionRequest = mediaPlayerType;
        pendingPermissionAction = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show an explanation to the user; after the user taps OK,
                // request the permission
                String explanation =
                        getString(R.string.file_save_permission_request);
                showPermissionRationale(explanation,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the recorded type as request code, so the answer
                                        // lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio93270.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            } else {
                // no explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mediaPlayerType);
            }

        } else { // permission has been granted
            // Maps each request code to its RingtoneManager type; other values set nothing but
            // still clear the pending state.
            switch (mediaPlayerType) {
                case REQUEST_RINGTONE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;

    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist first so the index below refers to the same
            // list; with no playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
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
            // If the service is not on this playlist, only the local cursor moves and the list is
            // redrawn; nothing starts playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles on the resolved mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    handleRingtonePermission(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts; example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". Remote items get " " plus the URI added.
     * An untitled item uses its URI alone. The result is always wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            final int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control tint: -1 takes the toolbar theme's primary colour, and any other value
     * is used as given. The alternate tint becomes the theme's accent, falling back to the control
     * tint. If the theme attribute does not resolve, the earlier tint stays.
     */
    private void applyToolbarColor(int toolbarColorAttrId) {
        if (toolbarColorAttrId == -1) {
            int themeResId =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            controlColor = toolbarColorAttrId;
        }
        controlColorAlt = controlColor;
        int themeResId =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId),
                    controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout playerControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsView != null) {
                playerControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorAccent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows exactly one of play or pause. Pause shows only if the caller says playing and the
     * service is on this playlist, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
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
     * Needs mounted external storage, a valid row and a non-live item. A ringtone is refused when
     * isTelephonyUnavailable() is false, which is when the phone type is PHONE_TYPE_NONE.
     * Otherwise it hands item, folder and type to SetRingtoneService, whose result broadcasts
     * reach SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        final boolean writeEnabled = Environment.MEDIA_MOUNTED.equals(state);
        if (writeEnabled) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemPosition) ?
                        playlist.getItem(itemPosition) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String setRingtone =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, setRingtone, Toast.LENGTH_LONG).show();
                    } else {
                        boolean wifiTypeDevice = !isTelephonyUnavailable();
                        if (wifiTypeDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            int stringId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            } else {
                int stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringId = R.string.unable_to_set_no_external_storage;
            String setRingtone = getString(stringId, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, setRingtone, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write access is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE, and false only for devices reporting no phone radio.
     */
    private boolean isTelephonyUnavailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request and, on OK, opens the system write-settings page for this
     * package; the answer arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int mediaPlayerType, int position) {
        pendingPermissionRequest = mediaPlayerType;
        pendingPermissionAction = position;
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionRationale(explanation,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /**
     * Only the three RingtoneManager types map to a label; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Looks up the time view lazily, so updates before the view exists are ignored without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and error broadcasts arrive here and neither changes the UI.
            String action = intent.getAction();
            boolean isActionRingtoneSet =
                    "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action);
            // neither broadcast needs a UI update here
            if (!isActionRingtoneSet) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void playTrack(int position) {
        // Moves the local cursor, then asks the service to play the adapter's item at that row.
        // Nothing is played without both an item and a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the cached title view makes the next updateNowPlaying write the new track's
            // title.
            trackTitleView = null;
            // If the connection dropped, it binds again with the same play intent;
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing resets the seek bar and time to "0:00", stops any blink and shows
                    // pause while buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts blinking the time text; the Preparing, Playing and Stopped
                    // cases stop it and make the text visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    // Stopped resets position and buttons and clears the title, unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }
                // Redraws every row after any state change so the per-row state indicators match
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress =
                            intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress =
                            intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing with title
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * True only when a service is connected and playing the same playlist as this screen; most
     * display updates depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A file counts as cached only if the cache service gives a path for the name and that file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String name) {
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * Polls the service once a second while it plays. It reschedules on the seek bar when one is
     * cached, otherwise on the time view, and stops by itself once playback is no longer playing.
     * A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updateNowPlaying() {
        // Refreshes the title only when the title view is not cached, updates the time, restarts
        // the ticker (removing it first so only one is queued) and syncs the play/pause buttons.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.share:
                String shareSubject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareSubject.length() == 0) {
                    shareSubject =
                            getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }

            // The repeat menu entries act, and report handled, only when a playlist exists;
            // otherwise the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item) ? true : false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void updateRefreshAction() {
        // Expands the refresh item's action view to show progress. Without a menu item yet, it
        // records the request in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Runs after onStart's bind or playTrack's bind. It takes the service from the binder's
     * reference, refreshes the display, starts the blink if paused, reconciles playlists and runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Decided before the playlists are reconciled: the service counts as idle when
                // stopped, or when paused on a different playlist. Example: paused on this
                // playlist gives false, so returning to the screen does not restart the track.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // An empty service gets this playlist. When the service already holds the same
                // list, the activity adopts the service's instance so both share one cursor and
                // state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent takes priority over the default auto-play of
                // row 0. Both flags are cleared so the play happens only once, and only when the
                // service is stopped or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }


        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared cache file is selected before the per-activity file is merged into it; the
        // merge needs that order.
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93270_cache.dat");
        }

        // Clears the bound flag and the cache session on disconnect.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
        // Fills dialog 2 from the trackInfo fields. An empty title shows a placeholder, and each
        // empty section hides its heading, divider and text together.
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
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

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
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

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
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

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog is laid out; scrolling
                        // earlier would be clamped to an empty height.
                        if (scrollView != null) {
                            // restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
            // Starts the lookup for pendingItem. Live streams use StreamMetadataTask unless this
            // URI last returned bad HTML, assets use AssetInfoTask, and other items use
            // StreamInfoTask. With no item the progress dialog is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last metadata reply was flagged bad is not queried again; it
                    // shows empty stream info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                if (badHtml != null) {
                                    // Remembering the URI makes the next lookup for this stream
                                    // skip the network request; lastBadHtml is volatile because
                                    // task callbacks write it.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem details) {
                        // No tags read: the item's own fields are shown.
                        final AudioItem tags = (details != null) ? details : item;
                        // Falls back to the item's own fields when no tags were read, and uses the
                        // item title if the tags have an empty title.
                        final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                        pendingItem = null;
                        trackInfoTask = null;
                        // The dialog switch is posted to the main-thread handler so it runs on the
                        // UI thread wherever the listener is invoked.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Prefixes the playlist folder when it is non-empty; example: folder "f"
                        // and uri "a.mp3" give "f/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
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

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file if it is newer than maxAge; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93270.PlaylistManager.action.LOAD", null,
                this, Radio93270_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty template playlist with the path, modes and owner, plus the
        // resource array ids. The manager expands the arrays, saves the result and broadcasts
        // PLAYLIST_EXPANDED; the spinner runs until then.
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.pridetia.britishradio.Radio93270.PlaylistManager.action.EXPAND", null,
                appContext, Radio93270_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93270/radio_playlist_461289_504518_93270";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93270_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93270_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93270_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93270_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93270_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // because the intent carries only the file name.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93270.PlaylistManager.action.SAVE", null,
                this, Radio93270_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", fileName);
        Radio93270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter or gives it the new playlist, restores the saved scroll row, then
        // runs a one-shot auto-play if a service is connected. If the playlist or service is
        // missing, the auto-play flags remain for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio93270));
        } else {
            AudioListAdapter indicatorAdapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (indicatorAdapter != null) {
                indicatorAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPref =
                getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean play = false;
            // An explicit track wins over the default row 0. Either plays only when the service is
            // stopped or paused on a different playlist, and either request is cleared after this
            // check.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    play = true;
                }
                if (play) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // hands a newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the same
        // object here. A service playlist unrelated to it is left unchanged; otherwise the
        // service's current track is found in the new list and the playback state is copied before
        // the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is looked up in the new list first by identity,
                    // then by URI, and -1 leaves the cursor unchanged.
                    int startTrack = servicePlaylist.getCurrentIndex();
                    if (startTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(startTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            startTrack = newPlaylist.indexOf(item);
                            if (startTrack == -1) {
                                startTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            startTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(startTrack)) {
                        newPlaylist.setCurrentIndex(startTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist (repeat OFF, shuffle from
         * preferences), sync it to the service and refresh the list. Only LOADED saves it again,
         * since expansion was asked to save afterwards. NOT_LOADED falls back to expansion, and
         * only an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before playlist is replaced: true when the service has no playlist or holds
            // the one this screen showed, in which case the service is moved to the new list.
            boolean playing = false;
            if ("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Radio93270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playing) {
                        // playing can be true only when audioService was non-null, so this
                        // dereference follows from that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Radio93270_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                clearRefreshAction();
            } else if ("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                        case ERROR_LOADING:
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
     * Flips the time text between visible and invisible on each tick; whoever stops the timer sets
     * the text visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * True for any non-null URI other than the one that last returned bad metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    volatile String lastBadHtml;

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the task state at once, then on the UI thread swaps the progress dialog for the
        // info dialog. Null or empty stream info shows only the item title.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        final String NL = System.getProperty("line.separator");
                        // With stream info, the song title follows the item title after two line
                        // separators, and five stat lines follow; status 0 reads offline and any
                        // other value online.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + NL + NL + info.getSongTitle() : item.title;
                        String statusText = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastText = statusText + NL +
                                currentListenersText + NL +
                                peakListenersText + NL +
                                maxListenersText + NL +
                                bitrateText;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no tag fields, so these are cleared to stop values from an
                    // earlier track showing.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean isNewHtml = isNewHtml(item.uri);
                }
            });
        }
    }

    // brings the cache state of each playlist item in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); the background work reads the playlist, cache service and
         * audio service through it.
         */
        Radio93270 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile, so it reports no
            // change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return new Boolean(changed);
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item stands in so no row
                // matches as current.
                AudioItem playingItem = samePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(playingItem);
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem =
                                activity.cacheService.getItem(uri);
                        // A flagged entry loses its flag when caching is disabled or its file is
                        // gone.
                        if (cacheItem.cached) {
                            boolean hasCachedFile = cacheEnabled &&
                                    activity.isCachedFileAvailable(uri);
                            boolean removeFlag = !hasCachedFile;
                            if (removeFlag) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else {
                            // A DOWNLOADED but unflagged entry gets flagged if its file exists, or
                            // drops back to NONE; either case counts as a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCachedFile = cacheEnabled &&
                                        activity.isCachedFileAvailable(uri);
                                boolean setFlag = hasCachedFile;
                                if (setFlag)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                        // With prefetch on, a QUEUED entry starts downloading if downloadable and
                        // not live. Otherwise a PLAYING or STREAMING entry that is not the
                        // service's current track is marked STOPPED.
                        if (!prefetchEnabled ||
                                cacheItem.state != CacheItem.CacheState.QUEUED) {
                            if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        } else {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    // The current track's status is written only while the service plays this
                    // playlist: STREAMING or PLAYING while playing, PAUSED when paused.
                    if (!samePlaylist) {
                        continue;
                    }
                    if (isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service, only the cached flags are reconciled against the files;
                // playback states are left as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (!activity.cacheService.hasItem(uri)) {
                        continue;
                    }
                    CacheItem cacheItem =
                            activity.cacheService.getItem(uri);

                    if (cacheItem.cached) {
                        boolean hasCachedFile = cacheEnabled &&
                                activity.isCachedFileAvailable(uri);
                        boolean removeFlag = !hasCachedFile;
                        if (removeFlag) {
                            activity.cacheService.setItemFlag(uri, false);
                            changed = true;
                        }
                    } else {
                        if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                            boolean hasCachedFile = cacheEnabled &&
                                    activity.isCachedFileAvailable(uri);
                            boolean setFlag = hasCachedFile;
                            if (setFlag)
                                activity.cacheService.setItemFlag(uri, true);
                            else
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                            changed = true;
                        }
                    }

                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

}
