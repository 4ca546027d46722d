/*
 * Drives an Android screen that lists one playlist of radio streams or tracks, binds to an audio
 * playback service and an audio cache service, and mirrors their state in play, pause and stop
 * buttons, a title line, a timer and a seek bar. onCreate either builds the playlist at once from
 * resource arrays or asks a separate playlist-manager service to load, expand and save a JSON
 * file; that service's results come back as local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop undoes each of these, so
 * bindings and registrations live only between those two callbacks. List taps, buttons and menu
 * choices mostly become intents sent to the audio or cache service, while shuffle, repeat and the
 * list's scroll position are kept in shared preferences. Track details are fetched by background
 * tasks behind a progress dialog and shown in a second dialog, whose contents survive recreation
 * through the saved-instance bundle.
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
 * Serves as the click listener for every control button and as the adapter's item-click and
 * context-menu listener, so onClick, onItemClick and onCreateContextMenu all dispatch into this
 * one activity's fields.
 */
public class Radio93379 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    //region Constants
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The PERMISSION_REQUEST_* values do double duty: they are the context-menu group ids 1 to 3
     * and also the runtime-permission request codes passed to requestPermissions, which is why
     * onRequestPermissionsResult switches on the literals 1, 2 and 3.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult does not look at the
     * returned result code for it but calls canWriteSettings again.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sound types sent to SetRingtoneService and named by getSoundName; the alarm type is 4, not
     * 3, so request codes cannot be passed through unchanged and handleRingtoneAction and
     * onRequestPermissionsResult translate them case by case.
     */
    private static final int SET_RINGTONE_TYPE_RINGTONE = 1;
    private static final int SET_RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_TYPE_ALARM = 4;
    /**
     * Ids of the managed dialogs: onCreateDialog builds each one, and onPrepareDialog runs again
     * every time showDialog shows it, which is where the info dialog is refilled and where the
     * detail fetch is started.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PARSING_HTML = 3;
    /**
     * The playlist manager reads and writes PLAYLIST_FILE_NAME; when the cache service connects it
     * is pointed at AUDIO_CACHE_MIGRATE_FILE_NAME and asked to merge CACHE_FILE_NAME into it.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio93379_playlist.json";
    private static final String CACHE_FILE_NAME = "Radio93379_cache.dat";
    private static final String AUDIO_CACHE_MIGRATE_FILE_NAME = "audio_cache.dat";
    /**
     * Named preferences file behind getPrefs, holding the shuffle and repeat modes; the list
     * position, player state and current track go instead to getPreferences, the activity's own
     * private file.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; MAX_AGE is the value sent as the
     * MAX_AGE_MILLISECS extra of a load request, while a restore sends 0 instead.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    private static final long MAX_AGE = MILLISECS_PER_DAY;
    /**
     * Path given to every PlaylistExpander built here, both the in-place one in onCreate and the
     * one that seeds expandPlaylist.
     */
    private static final String SPECIFIC_PLAYLIST_ID = "Radio93379/radio_playlist_461289_504518_93379";
    //endregion

    //region Static Variables
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFlagEnabled = true;
    //endregion

    //region State

    int themeColor = -1;
    /**
     * Background colour from the toolbar swatch, painted onto the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Recomputed by applyThemeColor and used to tint the play, pause and stop icons and to colour
     * the title and time text.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyThemeColor from the toolbar theme, with textColor as the value it starts
     * from.
     */
    private int accentColor = -536870913;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and refreshList or onServiceConnected set it back to -1 once they have acted on
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; whichever of refreshList or
     * onServiceConnected first has both a playlist and a bound service may start track 0, and then
     * clears it.
     */
    private boolean autoPlay;
    /**
     * The constructor's STREAM value holds only until onStart replaces it with the value from
     * PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * Taken from the binder in playerConnection; it is null before the first connection and after
     * onDestroy, which is why most callers test it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight so onStart and playTrack do not bind again;
     * serviceBound turns true only in onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    // permission stuff
    private int permissionType = -1;
    /**
     * Remember which sound action and which track wait on a permission flow; -1 in both means
     * nothing is pending, and the dialogs' cancel paths and the result callbacks put both back to
     * -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Set by cacheConnection; the context-menu cache actions call it directly when it is set and
     * otherwise send equivalent intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    //endregion

    //region Controls, Views, Adapters, and Other Assets
    private boolean ringtoneEnabled = false;
    /**
     * Flags gating the context-menu sound and share entries and their handlers; with ringtone,
     * notification and alarm false, groups 1 to 3 are neither added to the menu nor acted on.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated content of the track-info dialog, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Fetched in onCreate; all three receivers register on it in onStart and unregister in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One reusable toast for mode-change messages, created lazily by showToast so quick repeated
     * taps replace its text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Assigned in onCreate; several handlers call recyclerView.getAdapter without a null test, so
     * they rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // track info dialog contents
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo on the main thread and
     * round-tripped through the saved-instance bundle so onPrepareDialog can refill the dialog
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; a non-null value marks a fetch in progress, is saved
     * in the bundle, and is cleared on success, error, cancel or destroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose detail fetch failed; volatile because the task listeners write
     * it, and isNewHtml compares live-stream uris against it so a stream that failed is not
     * fetched again.
     */
    volatile String lastBadHtml;

    // status stuff
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;

    // action stuff
    private MenuItem refreshItem;
    /**
     * Ticks the constructor's runnable, which makes the time text blink while playback is paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * Remembers a refresh animation requested before refreshItem existed, so onCreateOptionsMenu
     * can start it once the menu is built; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, and a saved
     * true makes onCreate treat the start as a restore.
     */
    boolean showingTrackInfo;

    // playlist management stuff
    private Playlist playlist;
    /**
     * Chooses where the playlist comes from: true routes it through the playlist-manager service,
     * false builds it in place from resource arrays.
     */
    private boolean playlistIsExpandable;
    private CacheSession cacheObserver;

    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists; it is saved across
     * recreation and compared against no_track when playback stops.
     */
    private String statusText;

    //endregion

    //region Constructors

    public Radio93379() {
        // Field initialisers, including mBlinkVisible, progressUpdater, handler and both service
        // connections, all run before this body, so everything the blink runnable reads already
        // exists here.
        playerType = PlayerType.STREAM;
        // Each tick shows the time text when mBlinkVisible is true and hides it otherwise, then
        // flips the flag, so two ticks make one visible-then-hidden blink; the receivers decide
        // when the timer starts and stops.
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(mBlinkVisible
                            ? View.VISIBLE
                            : View.INVISIBLE);
                    mBlinkVisible = !mBlinkVisible;
                }
            }
        });
    }

    //endregion

    //region Ad Overriding Methods

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate fills.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion

    //region Platform Events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be in place after this call, since every findViewById below depends on
        // it.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93379_activity_title);

        // The controls stub is replaced by the radio controls layout; with NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and then routed to onClick; a button
        // missing from the layout is skipped without error.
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

        // Set up the list
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize says adapter changes cannot alter the RecyclerView's own size, so
        // notifyDataSetChanged need not lay out its parent again.
        recyclerView.setHasFixedSize(true);

        this.recyclerView = recyclerView;

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme colour as unset; it is later named by getColorName when a share
        // action has nothing else to say.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // A start counts as a restore only when the track-info dialog was open or a detail fetch
        // was in progress; in that case the playlist load below passes 0 instead of MAX_AGE as its
        // max age.
        boolean restoringState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringState = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes exactly, LastBad7Html
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is pushed back into the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent si = getIntent();
        if (si != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation the intent still
            // carries it, and ignoring it keeps a rotation from starting the track again.
            autoPlayTrack = savedInstanceState == null ? si.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = si.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from a notification does not autoplay, and neither does any recreation.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager service is already loading or expanding, no second request is sent and
        // the result arrives through PlaylistManagerReceiver; on a fresh start both flags are
        // recomputed from the resource arrays, and a running expand restarts the refresh
        // animation.
        if (Radio93379_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = needRefreshAction = Playlist
                        .isExpandable(this, R.array.Radio93379_track_types, R.array.Radio93379_track_files);
            }
            if (Radio93379_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable playlist is requested from the manager with its result
            // coming by broadcast, while a non-expandable one is built synchronously here and
            // shown at once.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio93379_track_types,
                    R.array.Radio93379_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(restoringState
                        ? 0
                        : MAX_AGE);
            } else {
                // withResources returns the expander used from here on, so the modes are set on
                // that returned object; repeat starts OFF here, and shuffle comes from
                // getShuffleMode.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = SPECIFIC_PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = pb.withResources(this, R.array.Radio93379_track_files,
                        R.array.Radio93379_track_titles, R.array.Radio93379_track_descriptions,
                        R.array.Radio93379_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }

        // Volume buttons should affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display native ad if available
        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The display can be null, in which case lastRotation stays at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int lastRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable list is refreshed according to the
        // manager's status: EXPANDED triggers a new expand, SAVED a load with the one-day max age,
        // and any other status leaves the list alone.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_AGE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending detail fetch and clears its markers and the service reference before
        // the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; with sharing
        // off it is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through startProgressWhenReady is started now that refreshItem is set.
        if (needRefreshAction) {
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
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because expandPlaylist replaces the list, and
            // refreshList later scrolls back to the stored index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is taken in this order: the service's now-playing text (unless it is
                // no_track) plus the uri of a remote item, then a description of this list's
                // current item, then a line naming the theme colour. For example, now-playing text
                // equal to no_track with a remote item leaves only the item's uri.
                String textToShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeItem(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(
                            R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);

                handled = true;
                break;
            // The shuffle items leave handled false, so after changing the mode the base class is
            // offered the item as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists; without one the mode is
            // not changed and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Stop is sent as an intent built from the service's own stop action and class rather
            // than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id carries the row position, as onCreateContextMenu passes the position as the
        // id, and the group id picks the action; an id of -1 has no track and goes to the base
        // class.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Group 6 (track info) stores the item and shows the progress dialog; onPrepareDialog then
        // starts the actual fetch for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_PARSING_HTML);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need the write-settings permission first: with it,
            // handleRingtoneAction goes on to the storage check; without it, requestWriteSettings
            // records the pending action and onActivityResult resumes it after the settings screen
            // returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneAction(PERMISSION_REQUEST_RINGTONE, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, track);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneAction(PERMISSION_REQUEST_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, track);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneAction(PERMISSION_REQUEST_ALARM, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, track);
                    }
                    return true;
                }
                break;
            // Per-item sharing uses describeItem; a missing playlist or item shows an error toast
            // and opens no share sheet, and the event still counts as handled.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String textToShare = describeItem(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(
                                        R.string.listening_to, ThemeColors.getColorName(this,
                                                themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a downloadable, non-live item and plays it afterwards: a PLAY
            // intent for this track and playlist, carrying a nested PendingIntent that first loads
            // the playlist file, is wrapped in a success PendingIntent that goes to the cache
            // service with the download.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from RequestCodes.next; with flags 0, a PendingIntent
                        // matching an earlier code and intent would be returned carrying that
                        // earlier intent's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class
                        );
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93379_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                        }

                        // add the load intent so the playlist can be loaded before playback
                        Intent loadIntent = Radio93379_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent onSuccessIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0
                        );
                        // When the cache service is bound it gets the request directly; otherwise
                        // an explicit DOWNLOAD intent carries the uri, autoplay true and the
                        // success PendingIntent.
                        if (onSuccessIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, onSuccessIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra(
                                        "com.pridetia.britishradio.extra.FROM_URI",
                                        audioItem.uri
                                );
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        onSuccessIntent
                                );
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null, so no download is started.
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without playing, with the same downloadable and non-live checks
            // as group 11 and the same direct-call or intent choice.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        downloadIntent.putExtra(
                                "com.pridetia.britishradio.extra.FROM_URI",
                                audioItem.uri
                        );
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download and needs the cache service to be bound; there is no
            // intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15:
                playTrack(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this list is the service's playlist and the chosen
            // track is its current one; otherwise the case breaks out and the event still returns
            // true.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 resets a track's saved progress to 0; for the service's current track it
            // stops playback first, otherwise it needs only the cache service, and the rows are
            // redrawn so they show the new progress.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly when the cache service is bound and
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.pridetia.britishradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Recognised groups whose conditions fail still consume the event here.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this list and asks it to start at the list's current index, or 0
        // without a playlist; nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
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
            if (isPlayingPlaylist()) {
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
            if (isPlayingPlaylist()) {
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode;
            // with no playlist the starting point is OFF, so the first tap asks for ONE_TRACK.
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
    protected void onStart() {
        super.onStart();
        // The cache service is bound on each onStart and unbound on each onStop, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The stored player type replaces the constructor's default on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay one per start.
        if (audioServiceReceiver == null) {
            // set up the intent filter
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.britishradio.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver object
            audioServiceReceiver = new AudioServiceReceiver();
            // Registers the receiver and its intent filters
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // set up the intent filter
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver object
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Registers the receiver and its intent filters
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // set up the intent filter
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver object
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Registers the receiver and its intent filters
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes title, time and buttons at once if the service is already bound; after a fresh
        // bind onServiceConnected does the same.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can scroll back after a reload
        // or a restart.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        // An expandable list is written back through the manager unless the manager is already
        // saving or expanding it.
        if (playlistIsExpandable) {
            if (!Radio93379_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // A running cache sync is cancelled; doInBackground checks isCancelled per item and
        // onPostExecute skips the redraw for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // trackTitle and seekBar are dropped here and looked up again lazily, and the refresh
        // spinner is stopped.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persist state that may be changed by the user
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is in progress, so onCreate reads null
        // otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while it is showing; otherwise nothing is
        // written under this key and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked afresh, and
        // the pending sound action resumes only when both the type and the track index are set.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrackIndex != -1) {
                        handleRingtoneAction(permissionType, permissionTrackIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the PERMISSION_REQUEST_* values passed by handleRingtoneAction;
        // a grant calls setAsSound with the matching sound type, for example code 3 maps to
        // SET_RINGTONE_TYPE_ALARM, which is 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SET_RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SET_RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, SET_RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including those passed to the
        // base class, and whether or not the permission was granted.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, the title falls back to track_has_no_title, and each section
        // (artist, album, year, stream status, description) shows its heading, divider and value
        // only when its stored text is non-empty and is hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else if (heading != null || line != null || valueTextView != null) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else if (heading != null || line != null || valueTextView != null) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else if (heading != null || line != null || valueTextView != null) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else if (heading != null || line != null || valueTextView != null) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoDescription);
                        valueTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable because the new
                        // text has not been laid out yet, and a scroll now would be limited by the
                        // old content height; this runs only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else if (heading != null || line != null || valueTextView != null) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PARSING_HTML) {
            // Each time the progress dialog is shown a fetch starts for trackInfoItem: live
            // streams read stream metadata, asset items read the bundled file and other items read
            // the file at their uri, each ending in showTrackInfo or in an error path that removes
            // the dialog and toasts.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // live streams: read the stream's status page
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamMetadataTask loadTask = new StreamMetadataTask(
                                new StreamMetadataTask.Listener() {

                                    @Override
                                    public void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml) {
                                        // A non-null badHtml turns the result into an error even
                                        // if metadata came back.
                                        if (badHtml != null) {
                                            onError(badHtml, null);
                                            return;
                                        }
                                        onStreamLoaded(audioItem, trackResult);
                                    }

                                    public void onStreamLoaded(AudioItem loadedItem,
                                                               ShoutcastInfo trackResult) {
                                        showTrackInfo(audioItem, trackResult);
                                    }

                                    // Records the uri as failed, clears the fetch markers and, on
                                    // the main handler, removes the progress dialog, restores the
                                    // item's title and toasts.
                                    public void onError(String message, Throwable error) {
                                        lastBadHtml = audioItem.uri;
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PARSING_HTML);
                                                    setTrackTitle(audioItem.title);
                                                    Toast toast = Toast.makeText(
                                                            Radio93379.this,
                                                            R.string.error_unable_to_access_audio_stream,
                                                            Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    }

                                });
                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // A file shows its tags, with the item's description, and its title
                            // when the tags hold none.
                            if (details != null) {
                                if (details.title == null || details.title.length() == 0) {
                                    details.title = audioItem.title;
                                }
                                details.description = audioItem.description;
                            }
                            showTrackInfo(details != null ? details : audioItem, ShoutcastInfo.empty());
                        }

                        public void onError(AudioItem loadedItem, String message,

                                            Throwable error) {
                            lastBadHtml = audioItem.uri;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (Radio93379.this.handler != null) {
                                Radio93379.this.handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PARSING_HTML);
                                        setTrackTitle(audioItem.title);
                                        Toast toast = Toast
                                                .makeText(
                                                        Radio93379.this,
                                                        R.string.error_unable_to_access_audio_stream,
                                                        Toast.LENGTH_LONG
                                                );
                                        toast.show();
                                    }
                                });
                            }
                        }

                    };

                    // if its an asset, read metadata from the asset
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset names are relative to the playlist's folder when it has one;
                            // for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String trackName = audioItem.uri;
                            String folder = playlist != null
                                    ? playlist.folder
                                    : null;
                            if (folder != null && !"".equals(folder)) {
                                trackName = folder + "/" + trackName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PARSING_HTML);
                                        setTrackTitle(audioItem.title);
                                        Toast toast = Toast
                                                .makeText(
                                                        Radio93379.this,
                                                        R.string.error_unable_to_access_audio_stream,
                                                        Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read from their uri by StreamInfoTask with
                        // the shared callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // audio item is null
                if (handler != null) {
                    // With no item to fetch, the progress dialog is taken down again at once and
                    // an error toast is shown.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PARSING_HTML);
                            Toast toast = Toast
                                    .makeText(
                                            Radio93379.this,
                                            R.string.error_unable_to_access_audio_stream,
                                            Toast.LENGTH_LONG
                                    );
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save no longer
                            // marks the dialog as open.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                Dialog dialog = builder.create();

                return dialog;
            case DIALOG_PARSING_HTML:
                // An indeterminate progress dialog whose cancel listener stops the running fetch
                // and clears its markers; when no task is set, cancelling only dismisses the
                // dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    // cancel the task
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_PARSING_HTML);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' colour unchanged; a foreground of -1 makes
        // applyThemeColor read the text colour from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    //endregion

    //region Contract Services
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another list's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blink with the timer visible, and resets the bar and time
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts the blink; Playing and
                    // Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped looks up the seek bar if needed, resets bar and time to 0:00, and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // reset the track title
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position drives the seek bar, when one has been looked up, and the
                // formatted time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped unless the title already reads no_track, matching the Stopped handling.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }

                setTrackTitle(message);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message changes nothing.
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resume = false;
            // resume is decided before the playlist field is replaced: the service takes the new
            // list when it had none or was playing the old one.
            if ("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    resume = true;
                }
                // Each loaded list gets repeat OFF and the shuffle mode from getShuffleMode,
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio93379_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist runs before refreshList so the adapter draws the
                    // service's current track and state.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written straight back to the playlist file through the
                    // manager.
                    savePlaylistFile();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // old playlist or none exists on disk: reload it
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving here, since the expand request already
                // asked the manager to save; the refresh spinner stops even when no playlist came
                // back.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    resume = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio93379_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent
                        .getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING needs action,
                    // which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    // do what is appropriate for the status
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // nothing to do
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //endregion

    //region Macro Services
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, as doInBackground and onPostExecute read it without a
         * null test.
         */
        Radio93379 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles each playlist item's cache record with the files on disk and with the
            // service's playback, and returns whether any record changed so onPostExecute knows
            // whether to redraw.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per run; with caching disabled, every cached flag is
                // treated as having no file behind it.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // playingCurrent and isCurrentItem are always tested together below, so when
                    // the service plays another list no item counts as current and any PLAYING or
                    // STREAMING record is set to STOPPED.
                    AudioItem currentItem = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel stops the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem
                                .isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(fromUri);

                            // A record marked cached whose file is missing, or with caching
                            // disabled, loses its cached flag.
                            if (cacheItem.cached) {
                                boolean clientHasFile = storageAvailable
                                        && activity.isCachedFileAvailable(fromUri);
                                if (!clientHasFile) {
                                    // the cached file is gone or storage is unavailable
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean clientHasFile = storageAvailable
                                        && activity.isCachedFileAvailable(fromUri);
                                if (clientHasFile) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            boolean isQueued = state == CacheItem.CacheState.QUEUED;
                            boolean isPlaying = state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING;
                            // Queued records start downloading when auto-download is on and the
                            // item is downloadable and not live.
                            if (downloadQueued && isQueued) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (isPlaying) {
                                if (!playingCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record then takes its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused; this runs even
                        // when the item had no record before.
                        if (playingCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(fromUri);

                            if (cacheItem.cached) {
                                boolean clientHasFile = storageAvailable
                                        && activity.isCachedFileAvailable(fromUri);
                                if (!clientHasFile) {
                                    // the cached file is gone or storage is unavailable
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean clientHasFile = storageAvailable
                                        && activity.isCachedFileAvailable(fromUri);
                                if (clientHasFile) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only for a change in an uncancelled task and only while the list view still
            // exists.
            Boolean boolResult = (Boolean) result;
            if (!isCancelled() && boolResult.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Events
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected decodes; track info is added only when the item exists, and the
        // ringtone entry also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93379_activity_title);
    }

    @Override
    protected void setContentView() {
        // Installs audio_main, the layout whose ids onCreate looks up.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    //endregion

    //region Privates
    private static String getAnalyticsEventName() {
        // Yields "radio_event": "Radio" lower-cased to "radio" plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to read PLAYLIST_FILE_NAME with the given max age; the outcome
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93379.PlaylistManager.action.LOAD", null, this,
                Radio93379_PlaylistManager.class
        );
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93379.PlaylistManager.action.SAVE", null, this,
                Radio93379_PlaylistManager.class
        );
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The SAVE intent carries only the file name, so the playlist itself travels through the
        // manager's loaded-playlist slot, which must be set before the service is started.
        Radio93379_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93379.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93379_PlaylistManager.class
        );
        // Seeds the manager's loaded-playlist slot with a list carrying this screen's path, modes
        // and owner class, then sends the resource array ids so the manager can fill it and save
        // it afterwards; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = SPECIFIC_PLAYLIST_ID;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();
        Radio93379_PlaylistManager.setLoadedPlaylist(pb.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93379_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93379_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93379_track_descriptions
        );
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93379_track_types
        );
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // adopts the current track and state of the playlist held by the audio service
    private void syncWithServicePlaylist(Playlist newList) {
        // When the service's list is not the one shown here but is the same as newList, its
        // current index is carried over; if that index is -1 or no longer holds the service's
        // current item, the item is searched for in newList first as an item, then by uri. Unless
        // the early return is taken, newList then replaces the service's list.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches((Object) playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    // For example, if the service sits at index 2 but its current item is at 5 in
                    // newList, the search moves newList's current index to 5.
                    int index = currentList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        // find the playing item in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so the rows draw the
                // right state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // True only when the cache service is bound, the uri is non-empty and the file at the
        // cache service's path for it exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isPlayingPlaylist() {
        // The gate for most UI updates: this list must be the same as the service's list.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows and play hides only while playing this activity's list; in every other case
        // play shows and pause hides.
        boolean upNext = playing ? isPlayingPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (upNext) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (upNext) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    private void updateNowPlaying() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is rewritten from the service only while trackTitle is null, which onStop
            // and playTrack arrange.
            if (trackTitle == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // A position of -1 is shown as 0:00.
            int position = audioService.getPosition();
            setTimeText(
                    (position != -1)
                            ? TimeFormatter.format(position)
                            : "0:00"
            );

            // While playing, the progress loop is rescheduled one second out; removing it first
            // keeps two loops from running at once.
            if (audioService.isPlaying() && timeCurrent != null) {
                timeCurrent.removeCallbacks(progressUpdater);
                timeCurrent.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isNewHtml(String html) {
        // False for a null uri and for the uri recorded in lastBadHtml, true for anything else.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isTelephonyDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE rules
        // out ringtones.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // The runtime write-settings check exists from API 23; earlier versions get true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // Records the pending action before asking, so the settings screen's return can resume it;
        // OK opens the system write-settings screen for this package, and Cancel or dismissal
        // clear the pending fields.
        permissionType = type;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        intent.setData(
                                Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrackIndex = -1;
            }

        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void handleRingtoneAction(int type, int trackIndex) {
        // Second permission step, external storage: when granted, the request code is turned into
        // a sound type and setAsSound runs at once; otherwise the permission is requested with the
        // request code, after an explanation dialog when the system says one is due, and
        // onRequestPermissionsResult finishes the job.
        permissionType = type;
        permissionTrackIndex = trackIndex;
        int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio93379.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }

                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The switch translates request codes into sound types, which differ for the alarm (3
            // becomes 4).
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, SET_RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, SET_RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, SET_RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }

    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones only, a phone; the first failure toasts and stops, otherwise the item, its
     * folder and the sound type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isTelephonyDevice() && type == SET_RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and only given the new playlist afterwards, keeping
        // its listeners.
        if (recyclerView.getAdapter() == null) {
            // set up the adapter
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio93379));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different list, so a
        // list already playing or paused here is not restarted; a pending AutoPlayTrack wins over
        // plain autoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean playlistsMatch = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // no track to handle
                return;
            }
            autoPlay = false;
        }
    }

    private void playTrack(int track) {
        if (playlist != null) {
            // The list's current index is set before the item lookup, even when no item is found
            // below.
            playlist.setCurrentIndex(track);
        }

        // The item comes from the adapter at the same position; without one nothing is sent to the
        // service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) :
                null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The PLAY intent carries only the track index; the playlist reaches the service
            // through the direct setPlaylist call above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
            startService(intent);
            // Nulling trackTitle makes updateNowPlaying take the title from the service again.
            trackTitle = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when the view is absent, so it can be saved and shown
        // later.
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    private void applyThemeColor(int color) {
        // With -1, the text colour comes from the toolbar theme's primary colour when the theme
        // attribute resolves and otherwise stays as it was; any other value is used as given.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {

                android.content.res.Resources.Theme lightColor = ThemeUtils.obtainTheme(this, themeResId);
                textColor = ThemeUtils.getPrimaryColor(lightColor);
            }
        } else {
            textColor = color;
        }

        // The accent starts as the text colour and is replaced by the toolbar theme's accent,
        // which receives textColor as well, whenever the attribute resolves.
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps each icon's shape and fills it with textColor.
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Applies the mode to the service and to this list, saves it under REPEAT_MODE_KEY, and
        // toasts only for a non-empty message, so the menu's null argument gives no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Updates this list and the service's list, which may be a different playlist object, so
        // both follow the new mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist onDeviceList = audioService != null ? audioService.getPlaylist()
                : null;
        if (onDeviceList != null) {
            onDeviceList.shuffleMode = mode;
        }

        // remember shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
        Playlist.ShuffleMode shuffleMode = null;
        // Order of sources: the saved mode, then this list's, then the service's, and SEQUENTIAL
        // when none exists.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) {
            // valueOf throws on a stored name that is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, its text replaced on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible and the
            // lookup returns -1.
            int firstVisiblePosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        // The list's playback state name and current index are stored alongside
                        // the position when a playlist exists.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // flagged so onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and cached; when absent the text is silently dropped.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    // returns the name of the specified type
    private String getSoundName(int type) {
        int nameId;
        switch (type) {
            case SET_RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case SET_RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case SET_RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three SET_RINGTONE_TYPE values are accepted; anything else, such as the
                // alarm request code 3, throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private String describeItem(AudioItem audioItem) {
        // Builds the title followed by artist, album and year in brackets using only the parts
        // present, then appends the uri for remote items; with no title the uri alone is used. For
        // example, title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)".
        // The result is always wrapped in listening_to.
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                info = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Blink phase, read and flipped by the constructor's runnable.
     */
    private boolean mBlinkVisible = false;

    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo trackResult) {
        // The fetch markers are cleared at once; the dialog work is posted to the main handler,
        // where the progress dialog is removed, the fields are filled and the info dialog is
        // shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_PARSING_HTML);

                    // A null result, or the shared ShoutcastInfo.empty() instance, shows only the
                    // item title with no stream status block.
                    if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
                        // With real stream metadata, the song title follows the item title after a
                        // blank line, and the status block lists online or offline (a non-zero
                        // status chooses online), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                                audioItem.title + line + line + trackResult.getSongTitle() : audioItem.title;
                        trackInfoShoutcast = getString(trackResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners)
                                + line + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                                + line + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + line + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // A newly shown item starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    //endregion

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Lists are reconciled: when the service already holds this playlist the activity
            // adopts the service's copy, so both share one object and its current index; when the
            // service has no list or an empty one it receives this one; a different non-empty list
            // is left in place.
            if (playlist != null && audioService != null) {
                Playlist deviceList = audioService.getPlaylist();
                if (deviceList != null && deviceList.size() != 0) {
                    // the service is already playing this playlist: adopt its copy
                    if (playlist.isSameAs(deviceList)) {
                        playlist = deviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(deviceList);
                        }
                    }
                } else {
                    // service doesn't have a list, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same idle test as refreshList: stopped, or paused on a different list.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // A pending AutoPlayTrack wins over plain autoPlay, and both are cleared whether
                // or not playback started.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On each connection the cache service selects the migrated cache file and merges this
            // screen's older cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_MIGRATE_FILE_NAME);
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    //region Timed Behaviors
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time once a second; it reposts itself only while the
            // service is playing, so a pause or stop ends the loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // The next run is posted on the seek bar when one has been looked up and on the
                // time view otherwise.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    //endregion

}
