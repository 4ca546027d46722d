/*
 * Shows one radio station list with play, pause and stop controls, binding to AudioService for
 * playback and to AudioCacheService for cached files, and using Radio93372_PlaylistManager to
 * load, expand and save the list as JSON. A plain list is built at once from resource arrays. An
 * expandable one arrives later through a PLAYLIST_LOADED or PLAYLIST_EXPANDED local broadcast and
 * is then matched with the list the service already holds. Binding and receiver registration
 * happen in onStart and are undone in onStop, so service-dependent code must cope with
 * audioService being null. Dialog text, status text and refresh-spinner flags go through
 * onSaveInstanceState and back through onCreate. Context-menu entries carry the action in the
 * group id and the track index in the item id.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback. Every row tap therefore ends in playTrack, and every long press builds
 * its menu in onCreateContextMenu.
 */
public class Radio93372 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent, and both share
     * fallbacks pass it to ThemeColors.getColorName when there is no track text to share.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors, either with the toolbar theme's primary color or with the
     * text color handed over by onToolbarSwatchReady, and then used to tint the buttons and both
     * text views.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Set by applyThemeColors from the toolbar theme's accent, falling back to textColor when the
     * theme attribute does not resolve.
     */
    private int secondaryColor = 0xDFFFFFFF;


    /**
     * Assigned in onServiceConnected and cleared in onDestroy; it stays null until the bind
     * completes, which is why most callers check it before sending intents or reading playback
     * state.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared by onStop and onServiceDisconnected; playTrack reads
     * it to choose between binding again and only refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already requested, so a second onStart before the connection arrives does not
     * call bindService again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession pendingDialogTask;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled between items and skips
     * its adapter refresh once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries built in
     * onCreateContextMenu and the matching actions in onContextItemSelected, so an entry that
     * slips through still does nothing while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and forced into the
     * bar or removed from the menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Remembers the track for a ringtone, notification or alarm request while the flow passes
     * through the settings screen or the runtime permission prompt; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the PERMISSIONS_REQUEST_* code of the pending request and doubles as the request code
     * sent to requestPermissions; reset to -1 at every end of the flow, granted, denied or
     * cancelled.
     */
    private int pendingPermissionType = -1;


    // Start the first track once the list is ready (fresh launch, not from the notification)
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands state over for a configuration change and reset in onPause.
     */
    private boolean retainedForConfigChange;
    // Makes the elapsed time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible; blinkVisible
            // holds the state applied on the next tick, so two ticks make one on-off cycle.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It selects
     * between loading through broadcasts and building the list inline, and it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The list the adapter shows. After the service connects it may be replaced by the service's
     * own instance when both are the same list, so current index and playback state are shared
     * instead of copied.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress should start as soon as onCreateOptionsMenu provides the
     * menu item; saved in the bundle so a rebuild during an expansion keeps showing progress.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True while the details dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched, non-null while the progress dialog is up; it is
     * saved as a parcelable so a recreated activity's progress dialog starts the fetch again.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The trackInfo strings and scroll offset are what the details dialog shows; the fetch
     * callbacks fill them, onPrepareDialog reads them, and onSaveInstanceState keeps them so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * Written from the metadata callback and read on the UI thread, hence volatile; isNewHtml
     * compares a stream's uri against it to decide whether to fetch metadata again.
     */
    volatile String lastBadHtml;

    /**
     * Copy of the title line kept by setTrackTitle, so it survives recreation and can be compared
     * against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabled = true;

    /**
     * Static, so every instance shares it; isParentReachable passes it the activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set up in onCreate; refreshAdapter, the broadcast receivers and CacheSyncTask reach the
     * adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * A single Toast is reused by showToast, so quick repeated toggles replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private int rotation = -1;


    /**
     * Lower-cases the activity type and appends a suffix, so the result is radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93372_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity can be reached under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of parent activity class names handed to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }



    @Override
    protected void setContentView() {
        // Every control and list view looked up in onCreate and later comes from this layout, plus
        // the controls layout inflated into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then either starts a playlist load
        // or builds the list straight from resources; the services are bound later in onStart.
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93372_activity_title);

        // The radio controls layout replaces the stub; NO_ID as the inflated id lets the inflated
        // view keep the id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; updateControls repeats the lookup if they are
        // still null when playback state changes.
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

        // setHasFixedSize tells the RecyclerView that item changes never resize the view itself,
        // so notifyDataSetChanged calls skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-yet-resolved marker, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean showingInfo = false;

        // Restores what onSaveInstanceState wrote. A pending fetch item counts as showing info, so
        // the playlist load below asks for a zero maximum age.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back on screen before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh launch; on recreation the bundle exists and the
        // value stays -1, so rotating never restarts a track.
        Intent launchIntent = getIntent();
        boolean isFromNotification = false;
        if (launchIntent != null) {
            autoPlayTrack = savedInstanceState == null ?
                    launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Both auto-play values are consumed by whichever of refreshAdapter or onServiceConnected
        // first has both the list and the service.
        autoPlayPending = savedInstanceState == null && !isFromNotification;

        // Nothing new is started while the manager is already loading or expanding; that work
        // reports back through PlaylistManagerReceiver.
        if (!Radio93372_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio93372_track_types,
                R.array.Radio93372_track_files
            );
            // The refresh item is kept and a load requested. Example: with no details dialog
            // involved the request carries DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as its maximum
            // age; with the dialog open or being fetched it carries 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A plain list is built synchronously from the four resource arrays and shown at
                // once, with no manager round trip and no refresh item.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93372/radio_playlist_461289_504518_93372";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                    this,
                    R.array.Radio93372_track_files,
                    R.array.Radio93372_track_titles,
                    R.array.Radio93372_track_descriptions,
                    R.array.Radio93372_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle follows the saved preference; repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On recreation the restored flags are trusted; only a fresh start recomputes
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio93372_track_types,
                    R.array.Radio93372_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh progress is requested; if the menu does not
            // exist yet, progressWhenReady defers it.
            if (Radio93372_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }


        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // later applies them again with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout as onCreate when the base class reports
        // a delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * -1 is the marker for deriving the text color from the toolbar theme; if that theme attribute
     * resolves to 0, textColor keeps its current value instead.
     */
    private void applyThemeColors(int customTextColor) {
        if (customTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = customTextColor;
            }
        }
        else {
            textColor = customTextColor;
        }

        // The secondary color starts as the text color and is replaced by the toolbar theme's
        // accent, with textColor as that lookup's fallback.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's shape and paints it fully in textColor; views absent from the
        // inflated controls are skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor) {
        // -1 means the swatch gave no background color, so the controls background is left alone
        // while the text colors are still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout radioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (radioControlsLayout != null) {
                radioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * Asks the playlist manager service to load the JSON list file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93372.PlaylistManager.action.LOAD", null, this,
                Radio93372_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93372_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A named preferences file holding the repeat and shuffle choices, separate from
     * getPreferences, which this class uses for the list position and playback snapshot.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, then the in-memory list, then the service, then
     * SEQUENTIAL. Enum.valueOf throws if the stored string is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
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

    /**
     * Saves the scroll position and the list's state and index to this activity's own preferences;
     * refreshAdapter reads listIndex back to scroll there.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a list exists and the service's list is the same list;
     * every AudioServiceReceiver broadcast and most control updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system sound settings needs a separate user grant; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE, and also
     * when the service is missing.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Called when a load or expansion begins; hideRefreshAction undoes it by collapsing the action
     * view and clearing the pending flag.
     */
    private void updateRefreshAction() {
        boolean startProgressWhenReady = false;
        // Without a menu item yet, remember to start the progress once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressWhenReady = true;
        }
        progressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshAction() {
        // Collapsing the expanded action view ends the progress shown by updateRefreshAction.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Does nothing until the service is bound and playing this list, which is why onStart's
        // call is repeated by onServiceConnected.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only after trackTitleView has been dropped, which onStop
                // and playTrack do, so a title set by a broadcast is not overwritten on every
                // refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 is the service's "no position" value and shows as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // Removing first keeps one pending tick; without it each refresh would start
                // another once-a-second loop.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The list goes to the manager through its static setter rather than the intent, so it must be
     * set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93372.PlaylistManager.action.SAVE", null, this,
                Radio93372_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93372_playlist.json");
        Radio93372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for one item: title, then a parenthesised artist, album and year, then
     * the uri for remote items, all wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if (title != null && title.length() > 0) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Song with artist A and year 1999 but no album gives "Song (A,
                // 1999)"; album B alone gives "Song (B)"; with none of the three the title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // where the stream lives.
                if (currentTrack.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentTrack.uri;
                }
                nowPlayingText = title;
            }
            else {
                // An item without a title falls back to its uri; with neither, the formatted
                // string receives an empty argument.
                String url = currentTrack.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = currentTrack.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Both buttons report to acceptListener, which tells them apart by its which argument;
     * cancelListener covers back-press or tapping outside the dialog.
     */
    private void showConfirmDialog(String message,
                                               DialogInterface.OnClickListener acceptListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, acceptListener)
            .setNegativeButton(android.R.string.cancel, acceptListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three local receivers; onStop reverses each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when neither bound nor binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            // The player-type extra carries the same value this class assigns to
            // audioService.playerType everywhere.
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it unconditionally.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so one start/stop cycle registers each receiver once.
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
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the service is usually not connected yet, so this does nothing until
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list on the way out unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            boolean busy = Radio93372_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }

        // Cancel interrupts the sync loop between items, and onPostExecute skips the adapter
        // refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping these references makes the next refreshPlaybackUi and setTrackTitle look the
        // views up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed; a still-running expansion shows it again from
        // onCreate after recreation.
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback snapshot whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        // Only for expandable lists: an EXPANDED manager status starts another expansion, SAVED
        // starts a load accepting a list up to one day old, and any other status leaves the list
        // as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93372_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels a running details fetch so its callback cannot post dialog work after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being replaced by a configuration change; onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match the key onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is open; otherwise
        // the last stored trackInfoScrollY is kept and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The share item, when kept, is forced into the toolbar with its icon.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for updateRefreshAction; if progress was requested before
        // the menu existed, it is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            // Without the refresh action the stored item is dropped, so updateRefreshAction and
            // hideRefreshAction only touch progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This screen shows no current-track jump; the item always answers with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes to the service as a start command with its stop action, not as a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced by the expansion
                // result.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a current track, otherwise from
                // the list's current item, otherwise a color-name fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentTrack);
                    }
                }
                // Empty text falls back to listening_to filled with the accent color's name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items only count as handled when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // handled stays false for both shuffle items, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies the repeat mode to the service and the list, then persists it as REPEAT_MODE; the
     * toast shows only for a non-empty message, which menu selections never pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the in-memory list and to the service's list, then persists it;
     * getPlaybackMode reads the persisted value first, so it wins over both lists later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioListPlaylist = null;
        if (audioService != null) {
            audioListPlaylist = audioService.getPlaylist();
        }
        if (audioListPlaylist != null) {
            audioListPlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First call creates the adapter with this activity as all three callbacks; later calls only
     * swap the list. It then scrolls to the saved row and may start auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio93372
            ));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex was written by savePlaybackState; with none saved the list scrolls to row 0.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the list and the service, so it fires from here or from
        // onServiceConnected, whichever comes last; both flags are cleared even when nothing
        // starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(playingPlaylist);
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(playingPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * False for null, and false when the uri equals lastBadHtml, in which case the metadata fetch
     * is skipped.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then posts to the main-thread handler so the dialog work runs on the
     * UI thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the managed progress dialog makes the next showDialog create it
                    // afresh and run onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    String shoutcastInfoText = "";
                    // Station details are added only when the info is neither null nor the
                    // ShoutcastInfo.empty() instance, compared by reference; a non-empty song
                    // title is added two line separators below the item title.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Example: status 0 gives the offline line, any other value the online
                        // line, followed by one line each for current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcastInfoText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcastInfoText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep;
                        shoutcastInfoText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep;
                        shoutcastInfoText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep;
                        shoutcastInfoText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // A stream has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only while a fetch is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is shown without data, for example after its flag was
                // cleared.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = "";
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: heading, divider and text are shown
                // only when the field is non-empty, and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The pending item picks the fetch path: station metadata for live streams, a file
                // probe for assets, a stream probe for other files.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri matches lastBadHtml gets no new fetch and is shown
                        // with empty info, so only its title and description appear.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final ShoutcastInfo info, String badHtml) {
                                    // A non-null badHtml is remembered so the next request for the
                                    // same stream skips the fetch.
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final AudioItem details) {
                                // A file has no station metadata: the item's own fields fill the gaps.
                                final ShoutcastInfo info = ShoutcastInfo.empty();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String lineSep = System.getProperty("line.separator");
                                            // A null details result leaves every field empty, so
                                            // the item's own values fill all of them in the branch
                                            // below.
                                            trackInfoTitle = (details != null) ? details.title : null;
                                            trackInfoAlbum = (details != null) ? details.album : null;
                                            trackInfoArtist = (details != null) ? details.artist : null;
                                            trackInfoDescription = (details != null) ? details.description : null;
                                            trackInfoYear = (details != null) ? details.year : null;
                                            if (trackInfoTitle == null) {
                                                trackInfoTitle = "";
                                            }
                                            if (trackInfoAlbum == null) {
                                                trackInfoAlbum = "";
                                            }
                                            if (trackInfoArtist == null) {
                                                trackInfoArtist = "";
                                            }
                                            if (trackInfoDescription == null) {
                                                trackInfoDescription = "";
                                            }
                                            if (trackInfoYear == null) {
                                                trackInfoYear = "";
                                            }
                                            String shoutcastInfoText = "";
                                            // With station info the title falls back to the item's
                                            // title and the song title is appended; otherwise each
                                            // empty field is filled from the list item.
                                            if (info != null && info != ShoutcastInfo.empty()) {
                                                if (trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = audioItem.title;
                                                }
                                                if (info.getSongTitle().length() > 0) {
                                                    trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                                                }
                                                if (info.status != 0) {
                                                    shoutcastInfoText = getString(R.string.metadata_status_online);
                                                }
                                                else {
                                                    shoutcastInfoText = getString(R.string.metadata_status_offline);
                                                }
                                                shoutcastInfoText += lineSep + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners});
                                                shoutcastInfoText += lineSep + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners});
                                                shoutcastInfoText += lineSep + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
                                                shoutcastInfoText += lineSep + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                                            }
                                            else {
                                                if (trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = audioItem.title;
                                                }
                                                if (trackInfoAlbum.length() == 0) {
                                                    trackInfoAlbum = audioItem.album;
                                                }
                                                if (trackInfoArtist.length() == 0) {
                                                    trackInfoArtist = audioItem.artist;
                                                }
                                                if (trackInfoDescription.length() == 0) {
                                                    trackInfoDescription = audioItem.description;
                                                }
                                                if (trackInfoYear.length() == 0) {
                                                    trackInfoYear = audioItem.year;
                                                }
                                            }
                                            trackInfoShoutcast = shoutcastInfoText;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the asset manager and probed from the file
                        // descriptor.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                                // empty folder leaves the uri as the name.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears with the
                                // list item's own fields and no station text.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = audioItem.album;
                                            trackInfoArtist = audioItem.artist;
                                            trackInfoDescription = audioItem.description;
                                            trackInfoYear = audioItem.year;
                                            trackInfoShoutcast = "";
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Remote files are probed by uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // simply removed.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        // Index 0 is a valid track, so only -1 is rejected.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MNU_ID_RINGTONE: {
                    if (ringtoneAllowed) {
                        // Without write-settings access the user is sent to grant it first;
                        // onActivityResult resumes with checkStoragePermissionAndSet.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_SHARE_AUDIO_TRACK: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        int failureMessage;
                        if (playlist != null) {
                            // Sharing uses the long-pressed item, not the playing one.
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                String nowPlaying = buildNowPlayingText(currentTrack);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                failureMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            failureMessage = R.string.error_no_playlist;
                            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_PLAY_AUDIO_TRACK:
                case MNU_ID_CONTENT_VIEW_ITEM: {
                    // Play from the menu takes the same path as a row tap.
                    playTrack(trackIndex);
                    handled = true;
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MNU_ID_PAUSE_AUDIO_TRACK: {
                    // Pause and stop act only when the long-pressed row is the current track of
                    // the list the service is playing.
                    boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_STOP_AUDIO_TRACK: {
                    boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_SELECT_AUDIO_TRACK: {
                    // For the service's current track of this list, playback stops and the cached
                    // progress for its url is reset to 0; for any other row only the progress is
                    // reset, and only when the cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if (currentTrack != null) {
                            currentTrack.type.isLiveStream();
                            // The fetch starts in onPrepareDialog once the progress dialog is
                            // shown for this item.
                            pendingTrackInfoItem = currentTrack;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            // When the cache service is not bound, the same work is requested as a
                            // start command to it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_CANCEL_FILE_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_DOWNLOAD_FILE: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            // Live streams and items not marked downloadable are ignored.
                            if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(currentItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MNU_ID_QUEUE_AND_DOWNLOAD_FILE: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {

                                // Extras are not part of a PendingIntent's identity, and flags 0
                                // return an existing match unchanged, so a fresh request code
                                // keeps each queued download's track index from being replaced by
                                // an earlier one.
                                final int PENDING_INTENT_REQ = RequestCodes.next();
                                Intent playIntent;
                                Playlist currentPlaylist = playlist;

                                String presetTitle = currentItem.title;
                                playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);

                                }
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93372_PlaylistManager.getPackagePrefix());
                                if (presetTitle != null && !presetTitle.isEmpty()) {
                                    playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", presetTitle);
                                }
                                // A second PendingIntent that reloads the saved list rides along,
                                // with its own fresh request code.
                                Intent playlistLoadIntent = Radio93372_PlaylistManager.createLoadIntent(this, "Radio93372_playlist.json");
                                playIntent.putExtra(
                                    "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0)
                                );

                                PendingIntent autoplayIntent = PendingIntent.getService(
                                    this,
                                    PENDING_INTENT_REQ,
                                    playIntent,
                                    0
                                );
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        // The cache service gets the uri and the play
                                        // PendingIntent; the unbound fallback sends the same with
                                        // AUTOPLAY set to true.
                                        audioCacheService.startDownload(
                                            currentItem.uri,
                                            false,
                                            true,
                                            autoplayIntent
                                        );
                                    }
                                    else {
                                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", currentItem.uri);
                                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                }
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        // Play hands the list to the service and starts the list's current index, or 0 without a
        // list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getPauseAction());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getStopAction());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getPrevAction());
                startService(intent);
            }
            // The service plays another list, so step back in the in-memory playlist
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getNextAction());
                startService(intent);
            }
            // The service plays another list, so advance the in-memory playlist
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, with a
            // toast naming the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it
            // starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets the list's index first, then plays only if the adapter returns an item at that index
     * and the service is bound; otherwise only the index has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next refreshPlaybackUi to look up the title view and show the new
                // track's text.
                trackTitleView = null;
                // Binding with the play intent again covers a service that was unbound while still
                // referenced.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Connects the service, refreshes the controls, and reconciles which playlist instance both
     * sides hold.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and the result may be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service of this list restarts the blinking elapsed time.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioListPlaylist = audioService.getPlaylist();
                // A service with no list or an empty list receives this one; a service already
                // holding the same list has its instance adopted here and in the adapter.
                if (audioListPlaylist == null || audioListPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioListPlaylist)) {
                    playlist = audioListPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioListPlaylist);
                    }
                }
                // Auto-play from the launch intent takes precedence over auto-playing the first
                // track. As in the adapter refresh, it only starts a stopped service or one paused
                // on another list.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the shared cache file is selected and then this station's file is
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93372_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pending dialog task.
            pendingDialogTask = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Back from the write-settings screen: if access is now granted, the remembered request
        // moves on to the storage check; otherwise it is dropped.
        if (request == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Records the request, then either sets the sound at once when storage access is already
     * granted or asks for it; the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSet(final int requestType, final int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first, and only OK
            // issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onConfirmAndRequestPermissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                    Radio93372.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    onConfirmAndRequestPermissionListener,
                    onCancelListener
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType
                );
            }
        }
        else {
            // Already granted: the request type maps to a RingtoneManager type and the sound is
            // set at once.
            switch (requestType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks for confirmation before opening the system screen for this
     * package's write-settings access; any answer other than OK drops the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener requestWriteSystemSettingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        // The result comes back to onActivityResult under REQ_WRITE_SETTINGS.
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
            showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                requestWriteSystemSettingsListener,
                onCancelListener
            );
    }

    /**
     * Requires mounted external storage, a valid index, a non-stream item, and for ringtones a
     * phone; SetRingtoneService gets the item, the list's folder and the sound type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // An invalid index or missing list yields null; the toast then names the missing list
            // in preference to the missing item.
            AudioItem audioItem = playlist == null ? null : (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones are refused when the telephony service reports no phone type;
                // notification and alarm sounds are not.
                if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                int messageId = R.string.error_could_not_get_selected_item;
                if (playlist == null) {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void updateControls(boolean playing) {
        // Pause shows and play hides only when playing this screen's list; any other state shows
        // play.
        boolean isCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }



    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A track index from the launch intent, -1 when none; consumed once by refreshAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    final static int REQ_WRITE_SETTINGS = 50;
    /**
     * Also used as runtime permission request codes and as the values checkStoragePermissionAndSet
     * switches on.
     */
    final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    final static int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    final static int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must stay distinct
     * from the others.
     */
    final static int MNU_ID_PLAY_AUDIO_TRACK = 14;
    final static int MNU_ID_PAUSE_AUDIO_TRACK = 16;
    final static int MNU_ID_STOP_AUDIO_TRACK = 17;
    final static int MNU_ID_SELECT_AUDIO_TRACK = 18;
    final static int MNU_ID_CONTENT_VIEW_ITEM = 15;

    /**
     * Order value passed to ContextMenu.add.
     */
    final static int NONE = 0;
    final static int MNU_ID_RINGTONE = 1;
    final static int MNU_ID_NOTIFICATION_SOUND = 2;
    final static int MNU_ID_ALARM_SOUND = 3;
    final static int MNU_ID_SHARE_AUDIO_TRACK = 4;
    final static int MNU_ID_TRACK_INFO = 6;
    final static int MNU_ID_DELETE_CACHED_FILE = 19;
    final static int MNU_ID_CANCEL_FILE_DOWNLOAD = 13;
    final static int MNU_ID_DOWNLOAD_FILE = 12;
    final static int MNU_ID_QUEUE_AND_DOWNLOAD_FILE = 11;

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MNU_ID_TRACK_INFO, index, NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone entries appear only on phones, matching the check in setAsRingtoneOrSound.
        if (ringtoneAllowed && isCellularPhone()) {
            menu.add(MNU_ID_RINGTONE, index, NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MNU_ID_NOTIFICATION_SOUND, index, NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MNU_ID_ALARM_SOUND, index, NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MNU_ID_SHARE_AUDIO_TRACK, index, NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, title and list, ignoring all of them
     * while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and pause button and resets the elapsed time,
                    // stopping any blink and leaving the time visible.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing restarts the progress ticks through refreshPlaybackUi and ends the
                    // paused blink.
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused switches to the play button and starts the blink that marks paused
                    // playback.
                    case Paused: {
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped finds the seek bar if needed, resets position and controls, and ends
                    // the blink.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears any title other than the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown on the seek bar when there is
                    // one, and always as text.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, any other text is
                // replaced by an empty title unless the screen already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // An error message takes the place of the title.
                if (text != null) {
                    setTrackTitle(text);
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
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Aligns a freshly loaded playlist with the one the audio service holds, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist; the service list's position
        // is carried into the new list before the service is handed it.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // A service list that no longer matches the screen's list is followed only when it
                // is the same list as the new one; otherwise the method returns without handing
                // anything over.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's index is unset or points at a different item than the one
                    // playing, the playing item is searched in the new list, first as an item and
                    // then by uri; an index still invalid leaves the new list's own index alone.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whether or not the index
                // was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: a loaded or expanded list replaces the screen's list and
         * is synced to the service; a missing list triggers an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it reflects whether the service was
                // holding the old list, or no list at all.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager hands the result through its static getter, and repeat always
                // restarts at OFF.
                Playlist cachedPlaylist = Radio93372_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                    // When the service held the old list, it is given the new instance directly.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service playing this list gets its blink back after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            }
            else if ("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist cachedPlaylist = Radio93372_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion ends the refresh progress whether or not a list came back.
                hideRefreshAction();
            }
            else if ("com.pridetia.britishradio.Radio93372.PlaylistManager.broadcast.ERROR".equals(action)) {
                boolean fatal = false;
                PlaylistStatus status = null;
                String text = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // Enum.valueOf throws for an unknown status; only ERROR_EXPANDING ends the
                    // refresh progress, while saving and loading errors leave it as it is.
                    status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            fatal = true;
                            break;
                        }
                    }
                }

                if (fatal) {
                    hideRefreshAction();
                }
            }
        }
    }

    /**
     * Seeds the manager with a list built from the expander, then asks it to expand from the four
     * resource arrays and save the result; progress shows until PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93372_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93372/radio_playlist_461289_504518_93372";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The seed must be set before the service starts, because the manager is handed it through
        // its static setter rather than the intent.
        Radio93372_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93372_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93372_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93372_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93372_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93372_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    // Reconciles the audio cache entries with the playlist and the current playback state
    final class CacheSyncTask extends AsyncTask {

        Radio93372 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, every existence check below is false, so every cached
                // flag is cleared and every DOWNLOADED entry drops to NONE.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item serves as the comparison
                    // target for the current track.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean playing = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged entry whose file path is empty or whose file is
                                // missing loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean existsFlaggedFile = autoCache && activity.audioCacheService != null &&
                                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                                new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (!existsFlaggedFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoCache && activity.audioCacheService != null &&
                                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                     new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download enabled, queued downloadable non-stream items
                                // start downloading.
                                if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !playing) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING by the service's
                            // streaming flag, or PAUSED when paused.
                            if (samePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(
                                        url,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                }
                                else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean existsFlaggedFile = autoCache && activity.audioCacheService != null &&
                                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                                new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (!existsFlaggedFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoCache && activity.audioCacheService != null &&
                                                     cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                     new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result reaches onPostExecute boxed as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task skips the redraw; otherwise the adapter is refreshed only when some
            // entry changed.
            if (!isCancelled()) {
                if ((Boolean) changed) {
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

    /**
     * Names a sound type for the error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }
}
