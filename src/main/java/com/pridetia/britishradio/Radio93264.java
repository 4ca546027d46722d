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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so row taps and row menus both arrive back here with
 * a track index.
 */
public class Radio93264 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Bound AudioService taken from the binder in onServiceConnected; it stays null until the
     * first connection, and every command path checks it before building an intent.
     */
    private AudioService audioService;
    private CacheRefreshTask cacheTask;
    /**
     * Bound AudioCacheService, set in cacheConnection; when it is null the cache actions fall back
     * to starting the service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager; onStart registers only when the field is null, and onStop unregisters and
     * clears it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist shown in the list; it can be replaced by the instance the audio service holds, or
     * by one delivered from the playlist manager.
     */
    private Playlist playlist;
    private CacheSession pollTask;
    /**
     * Set while a bindService call waits for onServiceConnected; together with serviceBound it
     * stops onStart from issuing a second bind before the first one connects.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * onRestart and onStop act only when it is true, and it survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;
    //autoPlayIndex 初始化为 -1，用于表示“暂时没有自动播放的曲目序号”，方便后续通过值是否非负来判断是否需要自动播放。
    private int autoPlayIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once both the playlist and the service are available, and it is cleared after one
     * attempt.
     */
    private boolean playOnLoad;
    //存储当前窗口转向（导航方向），如 Surface.ROTATION_0、ROTATION_90 等。
    private int lastRotationIndex = -1;
    /**
     * Request to show the refresh spinner once the refresh menu item exists; it is saved with the
     * instance state so a recreated menu can start spinning again.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    private boolean configChanging;
    /**
     * Feature switches for the context menu and the toolbar share action; with these values only
     * sharing and track info are offered, and the system-sound entries are never added.
     */
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * The track info fields are filled by showTrackInfo or the asset error path, read by
     * onPrepareDialog for dialog 2, and written to and restored from the instance state so the
     * dialog survives a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while dialog 3 is open; onPrepareDialog reads it to
     * start the fetch, and it is cleared when the results arrive or the dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Updated from the stream metadata callback and read by isNewHtml; volatile makes a write from
     * another thread visible to the thread that reads it.
     */
    volatile String lastHtml;
    private View trackInfoView;
    /**
     * A pending system-sound request kept across the asynchronous permission steps: the code is
     * the sound type 1, 2 or 3 (ringtone, notification, alarm) and the arg is the track index,
     * with -1 in both meaning nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Older cache file of this activity; when the cache service connects its entries are merged
     * into the shared cache file and the old file is removed.
     */
    private static final String FILENAME = "Radio93264_cache.dat";
    /**
     * Created lazily by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Default colours until applyThemeColors resolves them from the toolbar theme or the toolbar
     * swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Tracks whether the blinker has currently hidden the time text, so each tick shows or hides
     * it in turn.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
     * thread, which lets the background task callbacks update dialogs safely.
     */
    private final Handler handler = new Handler();

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate from ThemeColors.getAccentColor and later passed to ThemeColors.getColorName
     * to build the fallback share text; -1 means not set yet.
     */
    int stationId = -1;

    private int toolbarColor;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; because stopping the
            // timer can leave it hidden, every caller that stops the blinker also sets the view
            // back to VISIBLE.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeHidden = !timeHidden;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called with the colours picked for the toolbar; the control bar copies the toolbar colour
     * unless that colour is 0xffffffff, and the title colour is then used to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if(linearLayout != null){
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * A colour of -1 means "take the colour from the toolbar theme"; since -1 is the same int as
     * 0xffffffff, a title colour of that exact value also goes the theme route. If the theme
     * attribute is missing, textColor keeps its earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The accent falls back to the text colour and is replaced only when the toolbar theme can
        // be resolved; the theme is looked up again because the first lookup only happens on the
        // -1 path.
        accentColor = textColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
        }

        // Every view lookup is null-checked because the controls come from an inflated stub that
        // may be absent; the play, pause and stop icons are tinted and the title and time text are
        // recoloured.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate inflates the controls, wires the buttons and the list, restores the dialog and
        // menu state, chooses how the playlist is obtained, and applies the theme colours last so
        // the inflated controls are tinted too.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93264_activity_title);

        // Replaces the stub with the radio control bar; NO_ID lets the inflated root keep the id
        // from its own layout instead of taking the stub's id.
        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);

        if(stub != null){
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are looked up here and wired
        // to onClick; a layout without one of them just leaves that field null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on its contents, so RecyclerView can skip re-measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeColors.getAccentColor(this);
        }

        boolean restoring = false;

        // Puts back the state written by onSaveInstanceState, including the last track title and
        // whether the track info dialog or its progress dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A pending info fetch or an open info dialog needs the playlist right away, so it
            // marks a restore and forces the playlist to be reloaded below.
            if (pendingItem != null) {
                restoring = true;
            } else if (showingTrackInfo) {
                restoring = true;
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The requested track index is taken only on a fresh launch; after recreation it is
            // -1, so a rotation does not start the same track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification gets no automatic start, since the service is already
        // playing there.
        playOnLoad = savedInstanceState == null && !autoPlay;

        // If the playlist manager is idle, this activity starts the load itself; otherwise it
        // waits for the running job's broadcast.
        if (!Radio93264_PlaylistManager.isLoadingOrExpanding(this)) {
            // The service is either lost or has completed its job.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93264_track_types,
                    R.array.Radio93264_track_files);

            if (playlistExpandable) {
                // Need to load the saved playlist.
                needsRefresh = true;
                // Restoring passes a maximum age of 0 and otherwise one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms; the result comes back as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which starts an expansion.
                boolean force = showingTrackInfo || restoring;
                loadPlaylistFile(force ? 0 : (24 * 60 * 60 * 1000)); // One day
            } else {
                // The playlist is not expandable; just load the raw resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Builds the playlist straight from the resource arrays with automatic expansion,
                // the remembered shuffle order and no repeat, then shows it at once.
                expander.path = "Radio93264/radio_playlist_461289_504518_93264";

                expander =
                        expander.withResources(this,
                        R.array.Radio93264_track_files,
                        R.array.Radio93264_track_titles,
                        R.array.Radio93264_track_descriptions,
                        R.array.Radio93264_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The playlist service is active, let it finish and then ask it for the playlist.
            if (savedInstanceState == null) {
                // This is a new activity; initialize the playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93264_track_types,
                        R.array.Radio93264_track_files);
                needsRefresh = playlistExpandable;
            }

            // An expansion in progress shows the spinner now, or defers it until the menu item
            // exists.
            if (Radio93264_PlaylistManager.isExpanding(this)) {
                updateRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keeps the display rotation at creation in lastRotationIndex.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container once the base class reports the delayed
        // ad load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //RecyclerView.LayoutManager 。它负责管理 RecyclerView 中每个子项（item）的位置和滚动行为
    protected LinearLayoutManager layoutManager;

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index comes from a row without a valid position and is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        // Event name and title for analytics; no event is sent.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action and its item id as the track index;
        // onContextItemSelected reads both back. Group 6 is track info and groups 1 to 4 are
        // ringtone, notification, alarm and share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone only makes sense on a device with telephony, so that entry is added only
            // for phone devices.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // 点击“刷新”图标后， 保存播放状态，再启动一个后台服务去扩充（也就是“刷新”播放列表 UI）播放列表。
    private void expandPlaylist() {
        // Start a playlist expansion task.
        // This loads the track info rather than just the raw track files.
        Intent plIntent = new Intent("com.pridetia.britishradio.Radio93264.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio93264_PlaylistManager.class);

        // The expander gets only the path and the modes; the track data travels as resource ids in
        // the intent extras, and the manager fills in the track info. The empty playlist is handed
        // over as the current playlist before the service starts so the manager finds it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio93264/radio_playlist_461289_504518_93264";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();

        Radio93264_PlaylistManager.setCurrentPlaylist(playlist);

        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93264_track_files);
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93264_track_titles);
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93264_track_descriptions);
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93264_track_types);
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93264_playlist.json");
        // The manager is asked to write the expanded playlist to the JSON file itself, which is
        // why the PLAYLIST_EXPANDED branch of the receiver does not save it again.
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plIntent);

        // Expansion can take a while, so the refresh spinner starts now, or as soon as the menu
        // exists.
        updateRefreshSpinner();
    }

    private void savePlaylistFile() {
        // The SAVE intent carries only the file name; the playlist to save is the current one
        // handed over just before startService.
        Intent plIntent = new Intent("com.pridetia.britishradio.Radio93264.PlaylistManager.action.SAVE",
                null,
                this,
                Radio93264_PlaylistManager.class);

        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93264_playlist.json");

        Radio93264_PlaylistManager.setCurrentPlaylist(playlist);

        startService(plIntent);
    }

    private void loadPlaylistFile(long maxPlaylistAge) {
        // maxPlaylistAge is in milliseconds and is passed to the manager as the oldest saved
        // playlist it may use; this activity passes 0 or 86,400,000.
        Intent plIntent = new Intent("com.pridetia.britishradio.Radio93264.PlaylistManager.action.LOAD",
                null,
                this,
                Radio93264_PlaylistManager.class);

        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93264_playlist.json");
        plIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(plIntent);
    }

    // repeat_mode_xxx 点击“循环”图标时执行的代码。
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The repeat mode is set on the service and on the local playlist, since they may be
        // different objects, and it is stored under REPEAT_MODE by enum name.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the repeat button passes a
        // message so the user sees the new mode.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // shuffle_mode_on 或 shuffle_mode_off 点击时执行的代码。shuffle表示“随机”，off/on表示不随机/随机，点击时执行下面的代码。
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String toastText) {
        // The new order goes to the local playlist and the service's playlist, then to the
        // preferences, where getPlaylistOrder reads it first, so the button's next press toggles
        // from this value.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        // Save settings for next time we play.
        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRingtoneWithPermission(final int type, int position) {
        // The request is recorded before any permission step so onRequestPermissionsResult and
        // onActivityResult can resume it; the type also serves as the permission request code,
        // which is how those callbacks tell ringtone, notification and alarm apart.
        pendingPermissionCode = type;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, the explanation dialog comes first and
                // OK then requests the permission; Cancel, another button or dismissal clears the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Show an explanation and ask for the permission.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93264.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted the sound is set at once; a type other than 1, 2
            // or 3 does nothing, and the pending request is cleared either way.
            switch (type) {
                case 1:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value it receives;
        // the cancel listener covers dismissal by back or outside touch.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int type, int position) {
        // Changing system sounds needs write-settings access; OK opens the system screen for this
        // package with request code 50, and onActivityResult continues the request when that
        // screen returns.
        pendingPermissionCode = type;
        pendingPermissionArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    // Show an explanation and ask for the permission.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.pridetia.britishradio");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // onClick handles the player bar; the play, pause and stop buttons do nothing until the
        // audio service is bound.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play gives the service this playlist and asks it to play the playlist's current index,
        // or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                int pos = 0;

                if (playlist != null) {
                    pos = playlist.getCurrentIndex();
                }

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", pos);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Event name and title for analytics; no event is sent.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track; otherwise
            // only the local cursor moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous: the service advances when it owns this playlist, and
            // otherwise the local playlist advances with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the remembered order, so anything other than SEQUENTIAL
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistOrder();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
            // the current mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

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

    private Playlist.ShuffleMode getPlaylistOrder() {
        // The stored preference wins, then the local playlist's mode, then the service's, and
        // finally SEQUENTIAL. The stored text must be a ShuffleMode constant name, because valueOf
        // throws on any other name; setPlaylistOrder stores mode.name(), so the value round-trips.
        Playlist.ShuffleMode mode = null;

        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getSettingsPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // The repeat items count as handled only when a playlist exists; the shuffle items leave
        // handled false, so the base class also gets to see them.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position and playback state are saved before the playlist is rebuilt, so
            // refreshPlaylistView can scroll back when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            // Event name and title for analytics; no event is sent.
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(intent);
            }

            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, unless it is the no-track
            // placeholder, and adds the stream address for remote items; without a current service
            // track it uses the local current item, and if the text is still empty it names the
            // station.
            String status = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0) {
                    String notPlaying = getString(R.string.no_track);

                    if (!trackTitle.equals(notPlaying)) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    // For example, now-playing "Evening Mix" on a remote item gives the
                    // listening_to text for "Evening Mix", a space, then the item's URI.
                    if (status.length() > 0) {
                        status = status + " ";
                    }

                    status = status + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                status = buildTrackTitle(currentItem);
            }

            if (status.length() == 0) {
                status = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent);
            handled = true;
        }

        // Items not handled above go to the base class; only its answer decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateContextMenu, and -1 marks an item
        // that did not come from a track row.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The system-sound entries need write-settings access first; once it is available,
            // setRingtoneWithPermission still checks storage permission before the sound is set.
            case 1:
                // audio_context_menu_ringtone
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // audio_context_menu_notification_sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // audio_context_menu_alarm_sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // audio_context_menu_share
                if (shareEnabled) {
                    // Sharing one row uses that item's formatted title and falls back to the
                    // station name when the title text is empty.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem thisItem = playlist.getItem(index);

                        if (thisItem != null) {
                            String status = buildTrackTitle(thisItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info only records the item and opens progress dialog 3; onPrepareDialog starts
            // the fetch that ends in the info dialog.
            case 6:
                // audio_context_menu_track_info
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(index);

                    if (thisItem != null) {
                        thisItem.type.isLiveStream();
                        pendingItem = thisItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play builds a pending PLAY intent for the service and gives it to the
            // cache service to fire once the download finishes. The two pending intents get
            // different request codes because pending intents that differ only in extras would
            // otherwise be treated as the same one.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(index);

                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = thisItem.title;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93264_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        // A pending LOAD intent for the saved playlist file goes along with the
                        // play intent, so the playlist can be loaded when the download completes.
                        Intent loadIntent = Radio93264_PlaylistManager.createLoadIntent(this,
                                "Radio93264_playlist.json");

                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The download is started through the bound cache service when it is
                        // available, and otherwise by starting the service with the same URI,
                        // autoplay flag and pending play intent.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(thisItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        thisItem.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(cacheIntent);
                            }

                            // Event name and title for analytics; no event is sent.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // A plain download applies only to downloadable items that are not live streams; other
            // items fall through to the generic true result.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(index);

                    if (thisItem != null) {
                        if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(thisItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        thisItem.uri);

                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service, since there is no intent fallback for it.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem thisItem = playlist.getItem(index);

                    if (thisItem != null) {
                        audioCacheService.cancelDownload(thisItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrackAt(index);

                // Event name and title for analytics; no event is sent.
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on another row cannot affect the track that is
            // playing.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }
                break;

            // Reset stops the row if it is the one playing, then sets its saved progress to 0 in
            // the cache; the list is redrawn only if something changed.
            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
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

            // The cached file is deleted directly when the cache service is bound, and otherwise
            // through a DELETE intent.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(index);

                    if (thisItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(thisItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                    thisItem.uri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true even when its conditions were not met, so the
        // base class never sees those items.
        return true;
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from a reference held by the binder and can be null, which is why
            // the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date and resumes the paused blink when the
            // service holds this playlist while paused.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service simply takes the local playlist, with auto-play turned off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The audio service is empty.  Just set it to the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // The audio service has something in it that looks like the current playlist.
                    // Assume it's the same one and refresh it.

                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // The requested index is consumed here and cleared, so a later reconnect to the
                // service does not restart the same track. A pending first-track auto-play is
                // dropped at the same time. Auto-play starts only when the service is stopped, or
                // is paused on another playlist.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // For example, with autoPlayIndex 4 and the service paused on another playlist,
                // track 4 starts; if the service is paused on this playlist, nothing starts, so
                // the user's paused position is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playing);

                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the last service reference stays in audioService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected first so that the older file of this activity is
            // merged into it, not into whatever file was selected before.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pollTask = null;
        }
    };

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), in
        // this activity's own preferences, together with the playlist's state and current track,
        // for refreshPlaylistView to read back.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // Update the playlist list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and only given the new playlist afterwards, so
        // the list keeps its adapter across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93264));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }

        // Runs the same auto-play rules as onServiceConnected for the case where the playlist
        // arrives after the service connects; with nothing pending it returns early, and otherwise
        // the request is cleared so it runs at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (playOnLoad) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            playOnLoad = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // A fixed file name, so any code that opens the same name shares the repeat and shuffle
        // settings stored here.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void updatePlaybackUi() {
        // updatePlaybackUi does nothing unless the service is playing this playlist, so another
        // playlist's state never shows in these controls.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is read from the service only when no title view is cached; playTrackAt
            // and onStop clear the cache to force this refresh.
            if (trackTitleView == null) {
                String name = audioService.getNowPlayingText();
                setTrackTitle(name);
            }

            int pos = audioService.getPosition();

            if (pos != -1) {
                showCurrentTime(TimeFormatter.format(pos));
            } else {
                showCurrentTime("0:00");
            }

            // Any queued tick is removed before a new one is posted one second ahead, so repeated
            // calls keep a single ticking chain.
            if (audioService.isPlaying() &&
                    currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            showCurrentTime("0:00");
        }

        boolean isPlaying = audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this playlist is playing, and exactly one of the two buttons is
        // visible at a time.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the service position and posts itself again one second later while
            // playback continues; once playback stops, no new tick is posted and the chain ends. A
            // position of -1 shows as 0:00.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    showCurrentTime(TimeFormatter.format(pos));
                } else {
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void showCurrentTime(String timeString) {
        // The time view is looked up lazily because it only exists once the control stub has been
        // inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void playTrackAt(int index) {
        // The playlist cursor moves even when the service is not bound; playback starts only if
        // the adapter has an item at that index and the service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);

                // The play intent also serves to bind when the connection was lost, and otherwise
                // the controls are refreshed at once.
                startService(intent);

                trackTitleView = null;   // Hack so view will update

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Cached title view; setting it to null makes updatePlaybackUi read the now-playing text
     * again.
     */
    private TextView trackTitleView;

    private void setTrackTitle(String title) {
        // The text is kept in statusText so onSaveInstanceState can put the title back after
        // recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String buildTrackTitle(AudioItem item) {
        // Formats an item as title, then the non-empty parts of artist, album and year in
        // brackets, joined by commas, then the URI for remote items. For example, title "Song"
        // with artist "A" and year "1999" gives "Song (A, 1999)", and album "B" with no artist
        // gives "Song (B)"; an item without a title uses its URI alone. The result is always
        // wrapped in the listening_to string.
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

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int setType) {
        int stringId = 0;

        switch (setType) {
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
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(stringId);
    }

    private boolean canWriteSystemSettings() {
        // Runtime write-settings access exists only from Android M on, so older releases always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneDevice() {
        // A missing telephony service counts as a phone; only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSystemSound(int position, int setType) {
        // Setting a sound needs mounted external storage, an existing item that is not a live
        // stream, and, for a ringtone, a phone device; the work is then handed to
        // SetRingtoneService with the item, the playlist's folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(setType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(setType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && setType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", setType);
                    startService(intent);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Dialog getTrackInfoDialog() {
        LayoutInflater inflater =
                LayoutInflater.from(this);

        // A new info view is inflated for each dialog and kept in trackInfoView so that
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
                null);

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK or cancel clears showingTrackInfo, so a later recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                };

        return new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_note_dark)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    private Dialog getGettingTrackInfoDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling aborts the fetch and removes the managed dialog, so the next request
                // builds a new progress dialog instead of reusing this one.
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                }
            }
        });

        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created here once and then prepared in onPrepareDialog every
        // time it is shown. Id 2 is the track info dialog and id 3 the progress dialog shown while
        // it loads.
        switch (id) {
            case 2:
                return getTrackInfoDialog();

            case 3:
                return getGettingTrackInfoDialog();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // For dialog 2, each optional section (artist, album, year, stream details, description)
        // is shown with its heading and divider only when its text is non-empty, and hidden as a
        // whole otherwise.
        super.onPrepareDialog(id, dlg);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; done earlier, the saved offset could not be reached yet.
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, preparing the dialog starts the fetch for the pending item; every path
            // ends in showTrackInfo or in removing the dialog.
            final AudioItem thisItem = pendingItem;

            if (thisItem != null) {
                if (thisItem.type.isLiveStream()) {
                    // Check to see if the HTML is the same.
                    String url = thisItem.uri;

                    // A live stream is fetched only when its address differs from lastHtml;
                    // otherwise the dialog opens with empty stream details.
                    if (isNewHtml(url)) {
                        pendingItem = thisItem;

                        StreamMetadataTask.Listener cb =
                                new StreamMetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                        // A non-null second value from the metadata task is kept
                                        // in lastHtml for the next isNewHtml check.
                                        if (badHtml != null) {
                                            lastHtml = badHtml;
                                        }
                                        onStreamInfoComplete(thisItem, info);
                                    }

                                    public void onStreamInfoComplete(AudioItem item,
                                                                     ShoutcastInfo info) {
                                        showTrackInfo(item, null, info);
                                    }
                                };

                        StreamMetadataTask task = new StreamMetadataTask(cb);

                        pendingTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(thisItem, null, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = thisItem;

                    TrackInfoTask.Listener cb =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(AudioItem details) {
                                    onStreamInfoComplete(thisItem, details, ShoutcastInfo.empty());
                                }

                                public void onStreamInfoComplete(AudioItem item, AudioItem details,
                                                                 ShoutcastInfo info) {
                                    showTrackInfo(item, details, info);
                                }
                            };

                    // An asset is read through a file descriptor whose path is prefixed with the
                    // playlist folder when the folder is set.
                    if (thisItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        pendingTask = task;

                        try {
                            String fileName = thisItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String text;
                                        String title = thisItem.title;
                                        boolean hasTitle = false;

                                        if (title != null && title.length() > 0) {
                                            text = getString(R.string.audio_file_label, title);
                                            hasTitle = true;
                                        } else {
                                            text = getString(R.string.audio_filename_label,
                                                    thisItem.uri);
                                        }

                                        text = text + "\n\n";
                                        text = text + getString(R.string.unable_to_create_file_descriptor);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoTitle = (hasTitle ? title : thisItem.uri);
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        trackInfoDescription = text;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is examined by a StreamInfoTask that gets the item's
                        // URI.
                        TrackInfoTask task = new StreamInfoTask(cb);
                        pendingTask = task;
                        task.execute(new String[]{thisItem.uri});
                    }
                }
            } else {
                // With no pending item, for instance after the fetch was cancelled, the progress
                // dialog is removed on a later pass of the handler.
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; the info dialog's scroll offset is
        // taken from the live view only while it is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, only an expandable playlist is checked against the manager's last status:
        // EXPANDED expands again, and SAVED reloads the file if it is at most one day (86,400,000
        // ms) old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93264_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Just expand it.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist.
                loadPlaylistFile(86400000);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service broadcasts are ignored unless the service is playing this playlist, so
            // another playlist's events never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.pridetia.britishradio.extra.STATE");

                // The state extra must be a PlaybackState constant name, because valueOf throws on
                // any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00, stopping any pause blink first.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        showCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        showCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Update the players view to remove the current track
                        String notPlaying = getString(R.string.no_track);

                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(notPlaying)) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        // Ignore other states.
                }

                // Each state change redraws the list so the rows can show their playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without a value counts as position 0.
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    showCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; while the service is stopped, any
                // other title is replaced with an empty one, unless the no-track text is already
                // showing.
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        // Update the players view to remove the current track
                        String notPlaying = getString(R.string.no_track);

                        if (!statusText.equals(notPlaying)) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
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
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the new list is the one the service plays, this keeps the service's current track
        // on the same item: its old index is kept if it still points at the playing item, and
        // otherwise the item is found by identity and then by URI. If the service's list does not
        // match but is not the same playlist either, the service is left untouched. For example,
        // if the service is at index 3 but item 3 is no longer the item playing, and that item now
        // sits at index 5, the new list's cursor is set to 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list also takes the service's playback state, so the rows show what is
                // actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the field is
                // replaced: it does so when it has no playlist, or has one that matches the old
                // local list.
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // A newly delivered list always starts with repeat OFF and the remembered shuffle
                // order.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();

                Playlist newList = Radio93264_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is written back to the JSON file straight away.
                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, a new expansion is started.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();

                Playlist newList = Radio93264_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after an expansion even when the manager delivered no list.
                stopRefreshSpinner();
            } else if ("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            // Do nothing.
                            break;
                    }
                }
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped; a single Toast object is reused, so a new message
        // replaces that toast's text.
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

    private void showTrackInfo(AudioItem item, final AudioItem tags, ShoutcastInfo info) {
        // Can be called from a background task's callback, so the pending fields are cleared at
        // once and all dialog work is posted to the main-thread handler.
        final AudioItem thisItem = item;
        final ShoutcastInfo shoutcastInfo = info;

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";

                    // With stream metadata, the song title goes two lines below the station title,
                    // for example "Station X", a blank line, then "Song Y", and the stream details
                    // list status, listener counts, peak, maximum and bitrate, one per line.
                    if (shoutcastInfo != null &&
                            shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String title = shoutcastInfo.getSongTitle().length() > 0 ?
                                (thisItem.title + eol + eol + shoutcastInfo.getSongTitle()) : thisItem.title;
                        trackInfoTitle = title;

                        // A non-zero status is shown as online and zero as offline.
                        String streamInfo = shoutcastInfo.status != 0 ?
                                Radio93264.this.getString(R.string.metadata_status_online) :
                                Radio93264.this.getString(R.string.metadata_status_offline);

                        streamInfo = streamInfo + eol;

                        streamInfo = streamInfo + Radio93264.this.getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);

                        streamInfo = streamInfo + eol;

                        streamInfo = streamInfo + Radio93264.this.getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);

                        streamInfo = streamInfo + eol;

                        streamInfo = streamInfo + Radio93264.this.getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);

                        streamInfo = streamInfo + eol;

                        streamInfo = streamInfo + Radio93264.this.getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);

                        trackInfoShoutcast = streamInfo;
                    } else {
                        trackInfoTitle = thisItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoDescription = thisItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    final String url = thisItem.uri;
                    isNewHtml(url);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // True only for a non-null address that differs from lastHtml, so a null address never
        // starts a metadata fetch.
        return url != null && !url.equals(lastHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen; if access was granted, the
        // recorded request resumes, which may still ask for storage permission, and otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 &&
                        pendingPermissionArg != -1) {
                    setRingtoneWithPermission(pendingPermissionCode,
                            pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request codes 1 to 3 are the sound types from setRingtoneWithPermission, and the
        // track index comes from the pending arg. After any result, granted or not, the pending
        // request is cleared.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the player type from the podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action, unless a bind is already done or in
        // progress; the cache service is bound every time onStart runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All three receivers use LocalBroadcastManager, so they get only broadcasts sent inside
        // this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from the service state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio93264_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The playback binding is released only if it completed, and clearing both flags lets the
        // next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped so the next start finds them again and refreshes the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void stopRefreshSpinner() {
        // Collapsing the refresh item's action view stops the spinner; the request flag is cleared
        // even when there is no item.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    // Without a refresh item yet, the spinner starts once the menu is created.
    private void updateRefreshSpinner() {
        // refreshSpinning ends up true only when the spin was deferred, and onCreateOptionsMenu
        // checks it to start the spinner once the menu exists.
        boolean spinLater;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinLater = false;
        } else {
            spinLater = true;
        }

        refreshSpinning = spinLater;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon while share is enabled,
        // and removed from the menu otherwise.
        if (shareActionVisible) {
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

        // The refresh item is kept only when a refresh can be needed, and a deferred spinner
        // starts here; otherwise the item is removed and the cached reference is cleared.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                updateRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it does not report back to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and the
     * current playback, then redraws the list if any record changed; the activity field must be
     * set before execute, since doInBackground reads the activity through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio93264 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and checks isCancelled between items so a cancel in onStop
            // stops the loop early.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean monitorFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() stands in for the current item.
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // A record marked cached keeps its flag only when file checking is
                                // enabled and the file exists; with checking disabled, exists
                                // stays false and the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (monitorFiles) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(filename));
                                            exists = file != null && file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (monitorFiles) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(filename));
                                            exists = file != null && file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded when auto-download is on; a leftover
                                // PLAYING or STREAMING record is set to STOPPED unless it belongs
                                // to the item the service is playing now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !current) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing item's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service, whether or not the cache already knew the item.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // written.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (monitorFiles) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(filename));
                                            exists = file != null && file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (monitorFiles) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(filename));
                                            exists = file != null && file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is true when at least one cache record was changed.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the main thread; the list is redrawn only when a record changed and the task
            // was not cancelled.
            Boolean result = (Boolean) object;

            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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

}
