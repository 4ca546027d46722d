/*
 * Shows a fixed radio playlist in a list, plays it through a bound audio service, and keeps the
 * controls, title, time, seek bar and track-info dialogs in step with that service. On creation
 * the playlist is either built directly from resource arrays or requested from the playlist
 * manager service. The manager answers by local broadcast, and PlaylistManagerReceiver installs
 * the result in the adapter and, when allowed, in the audio service. onStart binds the audio and
 * cache services and registers the receivers; onStop saves, cancels, unbinds and unregisters them
 * again, so those calls must stay paired. User actions become intents sent to the audio service,
 * whose broadcasts drive the UI only while the service holds this activity's playlist. Shared
 * fields such as playlist, audioService, the auto-play flags and the pending permission pair carry
 * state across these asynchronous callbacks.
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
 * The adapter reports row taps through onItemClick and long-press menus through
 * onCreateContextMenu, passing the playlist index of the row; View.OnClickListener serves the
 * play, pause and stop buttons wired in onCreate.
 */
public class Radio93448 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /** Context menu groups applied to the tracks */
    public static final int MENU_RINGTONE = 1;
    /**
     * The values 1, 2 and 3 of MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM are also the type
     * argument of ensureStoragePermission and the request code sent with the permission request,
     * so onRequestPermissionsResult can switch on these constants; renumbering them breaks that
     * link.
     */
    public static final int MENU_NOTIFICATION = 2;
    public static final int MENU_ALARM = 3;
    public static final int MENU_SHARE = 4;
    /**
     * Group id given to the track-info entry in onCreateContextMenu; onContextItemSelected
     * dispatches on the group id and reads the track index from the item id.
     */
    public static final int MENU_TRACK_DETAILS = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but this activity's
     * onCreateContextMenu adds only groups 6, 1, 2, 3 and 4.
     */
    public static final int MENU_DOWNLOAD_AND_PLAY = 11;
    public static final int MENU_DOWNLOAD_ONLY = 12;
    public static final int MENU_CANCEL_STREAMING = 13;
    public static final int MENU_RADIO_SELECT_TRACK = 14;
    public static final int MENU_AUDIO_SELECT_TRACK = 15;
    public static final int MENU_AUDIO_PAUSE_TRACK = 16;
    public static final int MENU_AUDIO_STOP_TRACK = 17;
    public static final int MENU_AUDIO_CLEAR_QUEUE = 18;
    public static final int MENU_DELETE = 19;
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism; they live apart from the
     * menu group ids even where the numbers coincide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it is
     * kept apart from the 1 to 3 used as permission request codes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These two keys go into the shared settings file from getSettingsPrefs and hold enum names
     * written with name() and read back with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The remaining three keys go into the activity's own getPreferences file, written by
     * savePlaybackState; only the list index is read back, by refreshPlaylistView.
     */
    private static final String PREFS_LISTINDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    /**
     * Despite the key name, savePlaybackState stores the playlist's current index here as an int.
     */
    private static final String PREFS_PLAYING_NAME = "currentTrack";

    /**
     * Extras that carry resource array ids to the playlist manager in expandPlaylist, telling it
     * where the track files, titles, descriptions and types live.
     */
    private static final String FILES_RESOURCE_KEY = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TITLES_RESOURCE_KEY = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_KEY = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_KEY = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * One file name serves the cache load, the save, the save after expansion and the load intent
     * embedded in download-and-play, so all of them read and write the same file.
     */
    private static final String PLAYLIST_FILENAME = "Radio93448_playlist.json";

    /** Activity state */
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors once
     * onCreate and the toolbar swatch callback run.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 marks it as unset; onCreate fills it from ThemeColors.getAccentColor, and the share
     * actions pass it to ThemeColors.getColorName to build fallback text when a track description
     * is empty.
     */
    int defaultTitleId = -1;
    /**
     * These flags gate both the context menu entries and their handlers; with the values given
     * here the ringtone, notification and alarm entries are not added, while sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same list, after which index and state changes made by the service show up
     * here directly.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text given to setTrackTitleText; the receiver compares it with the no_track
     * string to decide whether a stop may blank the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled with interruption and dropped in onStop so it does not outlive the bound services
     * it reads.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChangePending;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; it
     * decides between cache loading and direct building in onCreate, and enables reload on restart
     * and save on stop.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType podcastPlayMode = PlayerType.STREAM;

    /* Manage write_settings permission */
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this records which sound type and which track wait
     * for a permission; -1 in either means nothing pending, and every dialog exit and permission
     * result resets both.
     */
    private int pendingPermissionItem = -1;

    /* Used to bind to the service */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; a disconnect clears only
     * serviceBound, so this reference can remain non-null while the flag is false.
     */
    private AudioService audioService;
    /**
     * Connection used both by onStart and by playTrack; after connecting it reconciles playlists
     * and performs any auto-play the launch asked for.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; whatever serviceRef yields is stored as is, and
            // the code below checks audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refresh first so the title, time and buttons reflect the service before the
            // playlists are reconciled below.
            refreshPlaybackUi();

            // A service paused on this activity's playlist gets the blinking time display, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            /*
             * The service may have been started by a different activity,
             * with a different playlist.
             */
            if (playlist != null && audioService != null) {
                // The service may hold no playlist, this one, or a different one; only the first
                // two cases are changed here, a different playlist is left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts this playlist without starting playback, so binding
                // alone never makes sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance makes the activity, adapter and service
                    // share one object, so the service's index and state changes appear in the
                    // list without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play can only start once the service is bound. An explicit track from the
                // starting intent wins over the generic "play the first track" request. Both flags
                // are cleared so playback starts only once per launch. As in the list refresh, it
                // starts only if the service is stopped, or paused on a different playlist.
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                // Example: Stopped gives true; Paused on this same playlist gives false, leaving
                // resume to the user; Paused on another playlist gives true; Playing gives false
                // whatever the source.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameSource);
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra read in onCreate, and
                // is -1 after recreation or when absent.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set, so playTrack checks serviceBound
            // to decide whether it must bind again.
            serviceBound = false;
        }
    };
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another activity's playlist are ignored so they do not overwrite
            // this screen's title, buttons or progress.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                // The state name goes to PlaybackState.valueOf, so the extra must hold one of that
                // enum's constant names; a missing or unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blink and zeroes the progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears progress and shows play; the title is blanked only when it is
                    // not already the no_track text, which NOW_PLAYING_TEXT_CHANGED uses for an
                    // empty title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Only remove the status text if it is not showing an error message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    // refreshPlaybackUi also restarts the once-a-second progress loop, so playing
                    // after a pause resumes the time display.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused leaves position as is and starts the blinking time, which stopBlink
                    // undoes on the next Preparing, Stopped or Playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so each row's state marker follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only looked up in resetProgress and is nulled in onStop, so it
                // may be missing; the time text is updated either way with the same position.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position =
                            intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string; a real text is blanked
                // when the service is stopped and the title is not showing no_track. Example:
                // stopped, title "X", new text "Song" gives "".
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A null error text leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }
    /**
     * Created and registered only when null in onStart, and nulled after unregistering in onStop,
     * which prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Prevents a second bind while the first is still pending; onStart and playTrack set it, and
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Index of a track the starting intent asked to play, or -1; consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when the cache service connects; the cache task, isCachedFile and several menu actions
     * fall back to intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file first, then calls mergeAndDelete with this activity's
            // own cache file name; the order keeps the selection in place before the merge call.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93448_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the session together with the binding flag; audioCacheService itself is left
            // as it was.
            cacheSession = null;
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Set and cleared with the cache connection; onStop clears it after unbinding.
     */
    private boolean cacheServiceBound;

    /**
     * Receives the playlist manager's results; onStart registers it for the LOADED, NOT_LOADED,
     * SAVED, EXPANDED and ERROR actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // the one it has is this activity's, so a loaded list only takes over a service
                // that is not serving someone else's playlist.
                boolean playlistMatchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistMatchesService = (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist));
                }

                // The modes are read before the field is replaced because getShuffleMode may fall
                // back to the current playlist's mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through the static slot that savePlaylist and
                // expandPlaylist fill with setCurrentPlaylist.
                Playlist loaded = Radio93448_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current index and playback state into the
                    // loaded list before it is shown, so the highlighted row matches what is
                    // playing.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the list back through the manager right after loading, with the modes
                    // and index just applied.
                    savePlaylist();
                    // Can only be true when audioService was non-null above, which covers the
                    // dereference here.
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // A freshly loaded list can be the one the service is already paused on, hence
                    // the same refresh and blink check as after binding.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached file, so the playlist is rebuilt from the resource arrays; the
                // manager then answers with EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED but without saving here, since expandPlaylist already asked
                // the manager to save after expanding.
                boolean playlistMatchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistMatchesService = (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio93448_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when no playlist came back, so a failed expansion does
                // not leave the refresh item spinning.
                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs a UI change, stopping the spinner; save and load
                // errors are ignored, and the status name must match a PlaylistStatus constant for
                // valueOf.
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Used to manage the media control buttons */
    private ImageButton playButton;
    /**
     * Looked up lazily, here and in updatePlayPauseButtons, so either place may be the first to
     * find them.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog's content, filled by applyTrackInfo and
     * showTrackInfo and saved and restored across recreation so the dialog can be redrawn.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched; non-null means the progress dialog still owes a
     * result, and it is parcelled into the saved state so onPrepareDialog can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from one thread is visible to others; it keeps the last badHtml reported
     * by the stream metadata task, and isNewHtml compares stream uris with it to skip a repeated
     * fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * it decides whether onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;

    /* Used to represent the playlist */
    protected RecyclerView recyclerView;
    /**
     * Kept for scrolling to the saved row and for reading the first fully visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /* Used to show a progress spinner during playlist refreshes */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made before the refresh menu item exists; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;

    /**
     * These three views are found lazily; onStop nulls the title and seek bar, and playTrack nulls
     * the title, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /* Used to blink the time effect for the current track indicator */
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then flips it. Example: starting false, the first tick
     * hides the time and sets true, the next shows it and sets false.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once auto-play
     * has been attempted with a bound service.
     */
    private boolean autoPlayPending;

    /**
     * Finds a description of the track info by looking first for a list of
     * Album, Artist, and Year (an appropriate subset) and appending the
     * stream url if applicable.
     * @param item the media item
     * @return track info string
     */
    private String describeTrack(AudioItem item) {
        // desc stays empty unless the item has a title or a uri; an empty desc is still passed to
        // the listening_to format below.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The details go in parentheses in album, artist, year order. Example: title
                // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; with
                // album "Hits" too it gives "Song (Hits, Band, 1999)".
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

                // Live streams get their uri appended after a space, so the shared text points to
                // the stream itself.
                if (item.type.isLiveStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                // Without a title only the uri is used, and the live-stream check is skipped.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format with desc as its argument.
        final String listeningText = getString(R.string.listening_to, desc);
        return listeningText;
    }

    /**
     * Request (M+) the permission to save files to external storage if
     * needed, and if it is granted set the selected item as a ringtone,
     * notification or alarm sound.
     * @param type the type of file
     * @param item the index within the playlist
     */
    private void ensureStoragePermission(int type, int item) {
        // The pair is recorded before anything else because the rationale dialog and
        // onRequestPermissionsResult continue from these fields, not from the arguments.
        pendingPermissionRequest = type;
        pendingPermissionItem = item;
        // Checked on every call; when the permission is already granted the sound is set at once.
        final int perm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request only starts after the user confirms,
            // using pendingPermissionRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this listener to both buttons, so which
                                // tells them apart; any answer but OK drops the pending pair.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93448.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Without a rationale the request starts directly with type as request code, which
                // onRequestPermissionsResult maps back through the MENU constants 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps type 1, 2 or 3 to the ringtone, notification or alarm sound; any other value
            // does nothing but still clears the pending pair below.
            switch (type) {
                case 1:
                    setRingtoneForItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on the granted path; the other paths leave the pair for the dialog or
            // the permission result to clear.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager to load the playlist file if it is younger than maxAge milliseconds.
     * onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while a track-info
     * dialog is pending; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(long maxAge) {
        /*
         * Load already-retrieved data from playlist file.
         */
        Intent fileIntent = new Intent("com.pridetia.britishradio.Radio93448.PlaylistManager.action.LOAD", null,
                this, Radio93448_PlaylistManager.class);
        fileIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        fileIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(fileIntent);
    }

    /**
     * Update the dialog with new contents and schedule it to be
     * displayed.
     * @param item the audio item
     * @param trackResult the shoutcast info
     * @param tags the file's tags, or null
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult, final AudioItem tags) {
        // Clearing the task and pending item first means the progress dialog no longer owes a
        // fetch, so a recreated onPrepareDialog does not start another one.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, forces
                    // onCreateDialog to build a fresh one the next time it is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // applyTrackInfo sets artist, album and year to empty strings, so the tag
                    // values must be applied after it to take effect.
                    applyTrackInfo(item, trackResult);
                    if (tags != null) {
                        trackInfoArtist = tags.artist;
                        trackInfoAlbum = tags.album;
                        trackInfoYear = tags.year;
                    }
                    // Each new result starts the dialog at the top; only a restored dialog reuses
                    // a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle mode, maybe display a confirmation
     * message, and save the choice to preferences.
     * @param mode the desired shuffle mode
     * @param message the confirmation string (optional)
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the activity's playlist and the service's copy are changed so the service's next
        // advance follows the new mode at once.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Saved as the enum name; getShuffleMode reads it back with valueOf and gives it priority
        // over the playlist's own mode.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The options menu passes null here, so only the indicator taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update audio service repeat mode, maybe display a confirmation
     * message, and save the choice to preferences.
     * @param repeat the desired repeat mode
     * @param message the confirmation string (optional)
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service is updated through setRepeatMode and the activity's playlist directly, then
        // the choice is written to the settings file.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo result) {
        // ok means no useful result: null, or the very object ShoutcastInfo.empty() returns, since
        // == compares by reference.
        boolean ok = result == null || result == ShoutcastInfo.empty();
        if (ok) {
            /*
             * Could not get any useful track info; just show
             * what we already have.
             */
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            /*
             * Show title first, then status (online or offline),
             * current and unique listeners, peak listeners,
             * max listeners and bitrate.
             */
            final String eol = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            // Example: item title "Station" and song "Tune" give "Station", a blank line, then
            // "Tune"; an empty song leaves just "Station".
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + eol + eol + result.getSongTitle() : item.title;
            // A non-zero status selects the online text, zero the offline text; then come
            // listeners, peak, maximum and bitrate, one per line.
            sb.append(getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate));
            trackInfoShoutcast = sb.toString();
        }

        // Artist, album and year are always emptied here; showTrackInfo fills them from file tags
        // afterwards when it has them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: when writing is now allowed and a request is
        // pending, it continues with the storage permission; otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a confirm dialog box.
     *
     * @param message The confirm message.
     * @param okListener Click listener for the dialog buttons.
     * @param cancelListener Cancel listener for the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, so callers switch on which; dismissing with back or
        // outside the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the media controller buttons according to whether the media
     * player is playing something.
     * @param isPlaying true for playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A true value is forced to false when the service is playing another playlist, so this
        // screen then offers play.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause swap visibility, so exactly one of the two shows when both exist.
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
     * Check whether the requested entry in the playlist is
     * a local offline file.
     * @param filename name of the playlist item
     * @return true if file exists, false otherwise
     */
    private boolean isCachedFile(String filename) {
        // The checks short-circuit, so getFilePath is only called with a bound cache service and a
        // non-empty name; the answer is whether that path exists on disk.
        return audioCacheService != null &&
                filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null value counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int type, final int item) {
        // The pair is recorded so that onActivityResult can resume with ensureStoragePermission
        // after the system screen closes.
        pendingPermissionRequest = type;
        pendingPermissionItem = item;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system page for this package; the result arrives in
                                // onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                /*
                                 * Result processing handled in onActivityResult above.
                                 */
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void syncPlaylist(Playlist source) {
        // Hands source to the service while keeping the service's current track; nothing happens
        // without a service or a source.
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's current field, the index step is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // If a playlist doesn't match, assume the new one takes priority
                    if (!servicePlaylist.isSameAs(source)) {
                        // A service list that is not the same source is left untouched, and the
                        // setPlaylist at the end is skipped too.
                        return;
                    }

                    /*
                     * Try to synchronize the items.
                     */
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when its item equals the service's current
                    // item; otherwise source is searched by item, then by uri. Example: index 4
                    // holds A but B plays, so source.indexOf(B) is used.
                    if (serviceIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = source.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = source.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index that stays -1 or falls outside source leaves source's current index
                    // as it was.
                    if (source.isValidIndex(serviceIndex)) {
                        source.setCurrentIndex(serviceIndex);
                    }
                }

                // Copies the service's state so rows and controls know whether the current track
                // is playing or paused.
                source.playbackState = audioService.getPlaybackState();
            }

            // The service then gets source with player type 3, the value this activity uses
            // everywhere it hands a playlist over.
            audioService.setPlaylist(source);
            audioService.playerType = 3;
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the source and appends "_event", giving "radio_event".
        String source = "Radio";
        String eventName = source.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean isWifiOnlyDevice() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is anything but
        // PHONE_TYPE_NONE; the ringtone menu entry and setRingtoneForItem both depend on this
        // result.
        boolean wifiOnly = manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return wifiOnly;
    }

    private void refreshPlaylistView() {
        // Without a list view nothing is done, including the auto-play step below.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its three listeners and the
        // radio row layout; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio93448));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row index savePlaybackState stored, 0 when none was stored.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(PREFS_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as onServiceConnected; without a bound service the flags stay set
        // and onServiceConnected performs the auto-play instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Returning here skips clearing autoPlayPending, which is already false on this
                // path.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode comes first, then the playlist's or the service's.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSettingsPrefs();
        // The contains check keeps valueOf away from a null default; a saved name that is not a
        // ShuffleMode constant makes valueOf throw.
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_MODE)) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, null));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // Example: no saved mode, no playlist and no service give SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getSettingsPrefs() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds the list position.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Without a layout manager there is no position to save, so nothing is written, including
        // the playlist state.
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; NO_POSITION, such as for an empty list, becomes 0.
        int current = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (current == RecyclerView.NO_POSITION) {
            current = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREFS_LISTINDEX, current);
                if (playlist != null) {
                    // The playback state is stored by enum name and the current index as an int,
                    // but only when a playlist exists.
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_PLAYING_NAME, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or playlist is missing; otherwise isSameAs decides, which
        // also receives a null service playlist.
        boolean isCurrent = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }

    private void startRefreshAnimation() {
        // The flag stays true only when the menu item does not exist yet, so onCreateOptionsMenu
        // sees it and calls this again.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view stops the spinner; the flag is cleared even without a menu
        // item so a later menu creation does not start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /*
     * Get the state of the current playlist in the media service.
     * If playing, show the current track and playback position.
    */
    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this activity's playlist, so another activity's
        // playback is never shown here.
        if (audioService == null || (!isPlayingCurrentPlaylist())) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is only set when the view is not cached yet; playTrack nulls the cached
            // view so the next refresh reads the new now-playing text.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            // A position of -1 means none known and shows as 0:00.
            if (position != -1) {
                String posText = TimeFormatter.format(position);
                setCurrentTimeText(posText);
            }
            else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                // progressUpdater reposts itself every 1000 ms while playing. This starts the loop
                // when the UI is refreshed during playback, after removing a pending one.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }
        // The buttons are updated even with no current track, showing play when the service is not
        // playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so it still reaches the saved
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String posText) {
        // Looked up lazily; a missing view drops the text silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(posText);
    }

    private void startBlink() {
        // No view is needed to start; the blink runnable checks the view on each tick.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlink() {
        // Forces the time back to visible, since stopping mid-blink could otherwise leave it
        // hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The only place the seek bar is looked up, so a seek bar is in use only after a stop or
        // after this first runs.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void applyThemeColors(int primary) {
        // -1 means take the primary colour from the toolbar theme; when that attribute is missing
        // primaryColor keeps its prior value.
        if (primary == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                final android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, attrId);
                primary = ThemeUtils.getPrimaryColor(theme);

                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // Secondary starts equal to primary and becomes the theme's accent colour when the toolbar
        // theme attribute resolves.
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            final android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, attrId);
            secondaryColor = ThemeUtils.getAccentColor(theme, primaryColor);
        }

        // The play, pause and stop buttons are ImageButtons, which are ImageViews, so the tint can
        // be applied through this cast.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(primaryColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneForItem(int position, int type) {
        // The checks run in order: external storage mounted, playlist present, item at a valid
        // index, not a live stream, then the device and type condition; each failure shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // A live stream has no file to save, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isWifiOnlyDevice() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Reached for notification and alarm sounds always, and for a ringtone
                        // only when isWifiOnlyDevice returns true; the service gets the item, the
                        // playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and default being listed first does not change how the switch
        // matches.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }

        return getString(nameId);
    }

    private void showToast(String message) {
        // Empty or null messages are ignored instead of showing a blank toast.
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

    /**
     * Runs in the background to bring the cache service's records in line with files on disk and
     * with current playback for each playlist item; it reads the outer activity's fields through
     * activity and returns a Boolean telling whether any record changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio93448 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, validateFiles is false, so every cached flag below is
                // cleared and every DOWNLOADED record is reset to NONE.
                boolean validateFiles = CacheSettings.isCacheEnabled();
                // When auto-download is enabled, QUEUED items that are downloadable and not live
                // streams are downloaded again.
                boolean retryFailed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, the empty item is used so no row
                    // counts as current.
                    final AudioItem audioItem = sameSource ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel in onStop stops the loop
                    // between items.
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);

                            // Example: a record flagged cached whose file is gone, or any cached
                            // record while validation is off, gets its flag cleared and marks the
                            // result updated.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(validateFiles &&
                                            activity.isCachedFile(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged gets the flag when
                                    // validation finds its file, and is reset to NONE otherwise;
                                    // either way the result counts as updated.
                                    if (validateFiles &&
                                            activity.isCachedFile(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState is the state read before the changes above.
                                if (retryFailed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameSource || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not current in the service becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Current track state override
                            if (sameSource && isCurrent) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused; a stopped service
                                // leaves the record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            final String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(validateFiles &&
                                            activity.isCachedFile(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (validateFiles &&
                                            activity.isCachedFile(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and some record changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(int index) {
        // The index is set before the adapter lookup, so it changes even when nothing ends up
        // playing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // An index with no adapter item, or an unbound service, ends the method after that index
        // change.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem info = adapter != null ? adapter.getItem(index) : null;
        if (info != null && audioService != null) {
            // The service first gets this playlist with auto-play off, then an explicit play
            // intent carrying the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            /*
             * Send a play action for the selected track.
             */
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Nulling the cached title view makes refreshPlaybackUi read the new now-playing text.
            trackTitleView = null;

            // audioService can be set while serviceBound is false after a disconnect, so the play
            // intent is also used to bind; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void expandPlaylist() {
        // Uses the application context so the service is tied to the app rather than this activity
        // instance.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93448.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93448_PlaylistManager.class);

        // Builds an empty shell with the playlist path and modes; the manager fills it from the
        // resource arrays given below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93448/radio_playlist_461289_504518_93448";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The manager reads the shell from this static slot, so it must be set before
        // startService.
        Radio93448_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(FILES_RESOURCE_KEY, R.array.Radio93448_track_files);
        intent.putExtra(TRACK_TITLES_RESOURCE_KEY, R.array.Radio93448_track_titles);
        intent.putExtra(DESCRIPTIONS_RESOURCE_KEY, R.array.Radio93448_track_descriptions);
        intent.putExtra(TRACK_TYPES_RESOURCE_KEY, R.array.Radio93448_track_types);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Saving after expansion writes the playlist file, so later launches can load it from
        // cache.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int index) {
        // A negative index means no row, so nothing plays.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        boolean success = true;
        // Before Android M there is no separate write-settings permission, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF; the value setRepeatMode saves is not read here, so loaded and expanded
        // playlists start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty; each entry uses the track index as its item id
        // so onContextItemSelected can recover the track.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is only offered when an item exists at the index.
                menu.add(MENU_TRACK_DETAILS, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a true result from isWifiOnlyDevice, the
            // same condition setRingtoneForItem applies to ringtones.
            if (ringtoneEnabled && isWifiOnlyDevice()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the shared static checker this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        // A null view gets no action.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play gives the service this playlist and resumes at its current index, or index 0 when
        // there is no playlist; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as plain actions to the service, and do nothing while it is
            // unbound.
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev goes to the service; otherwise only the
            // local index moves and the list is redrawn, with a toast when there is no playlist.
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Same as prev, moving forward with a MANUAL advance reason.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the effective mode, which gives the saved preference priority. Example:
            // saved SEQUENTIAL becomes SHUFFLE with the shuffle-on toast.
            boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (sequential) {
                String msg = (getString(R.string.audio_shuffle_is_on));
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = (getString(R.string.audio_shuffle_is_off));
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the playlist's
            // mode, or OFF when there is no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    String repeatOneMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneMessage);
                    break;
                case ONE_TRACK:
                    String repeatAllMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllMessage);
                    break;
                case ALL_TRACKS:
                    String repeatOffMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateContextMenu put there.
        int track = item.getItemId();

        // A negative item id carries no track, so leave it to the superclass.
        if (track != -1) {
            int groupId = item.getGroupId();
            // The group id chooses the action; any group not listed goes to the superclass.
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);

                case MENU_TRACK_DETAILS:
                    // Both branches set the pending item and show the progress dialog;
                    // onPrepareDialog then picks the fetch that suits the item's type.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            if (!trackItem.type.isLiveStream()) {
                                this.pendingTrackItem = trackItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                this.pendingTrackItem = trackItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    return true;

                case MENU_RINGTONE:
                    // Write-settings permission comes first: when it is held the storage
                    // permission is checked next, otherwise the system screen opens and
                    // onActivityResult resumes the request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    return true;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    return true;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    return true;

                case MENU_SHARE:
                    if (shareEnabled) {
                        // The share text comes from describeTrack, with the colour-name fallback
                        // when empty; no playlist or no item gives a toast and no share.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem sharedItem = playlist.getItem(track);
                            if (sharedItem != null) {
                                String body = describeTrack(sharedItem);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, this.defaultTitleId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem sourceItem = this.playlist.getItem(track);
                        if (sourceItem != null && sourceItem.isDownloadable() &&
                                !sourceItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play and load intents are not merged with other pending intents
                            // that match them.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = sourceItem.title;
                            // The play intent names the track index, player type, playlist id,
                            // manager action prefix, optional title, and a pending load intent so
                            // the service can reload this playlist file.
                            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93448_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio93448_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service fires this pending play intent once the download
                            // completes.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A null pending intent falls through to the error toast; success
                            // breaks out of the switch to the analytics calls below.
                            if (pendingPlay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(sourceItem.uri,
                                            false, true, pendingPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", sourceItem.uri);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(cacheIntent);
                                }
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;

                case MENU_DOWNLOAD_ONLY:
                    // Downloads without playing, through the bound cache service when available or
                    // by intent otherwise; live streams and items that are not downloadable are
                    // skipped.
                    if (this.playlist != null) {
                        AudioItem sourceItem = this.playlist.getItem(track);
                        if (sourceItem != null && sourceItem.isDownloadable() &&
                                !sourceItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(sourceItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", sourceItem.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                case MENU_CANCEL_STREAMING:
                    // Cancelling needs the bound cache service; without it nothing is done.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem sourceItem = this.playlist.getItem(track);
                        if (sourceItem != null) {
                            audioCacheService.cancelDownload(sourceItem.uri);
                        }
                    }
                    return true;

                case MENU_RADIO_SELECT_TRACK:
                case MENU_AUDIO_SELECT_TRACK:
                    // Select entries play the track and then break to the analytics calls after
                    // the switch.
                    playTrack(track);
                    break;

                case MENU_AUDIO_PAUSE_TRACK:
                    // Pause and stop act only when the chosen track is the current one in the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;

                case MENU_AUDIO_STOP_TRACK:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;

                case MENU_AUDIO_CLEAR_QUEUE:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the current track, playback stops and its saved progress returns to
                        // 0; for another track only the progress is reset, which needs the cache
                        // service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            // Reached for a track that is not current, or when the service plays
                            // another playlist.
                            audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case MENU_DELETE:
                    // Deletes the cached file through the bound cache service, or by intent when
                    // it is not bound.
                    if (playlist != null) {
                        AudioItem sourceItem = playlist.getItem(track);

                        if (sourceItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(sourceItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", sourceItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
            }

            // Only cases that break reach here: the select entries and a successful
            // download-and-play.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // An item id of -1 carries no track and goes to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The menu's items then get adjusted: share is forced into the action bar with its icon or
        // removed, and refresh is kept only when the playlist can be refreshed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;
        int actionBarStyle = MenuItem.SHOW_AS_ACTION_ALWAYS;

        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(actionBarStyle);

                if (menuItem != null) {
                    menuItem.setShowAsAction(actionBarStyle);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // A spinner requested before the menu existed is started now that the refresh item is
        // found.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status picks the reload: EXPANDED expands
        // again, SAVED reloads the cache file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears the
        // mark.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key names here must match those onCreate reads back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view, since trackInfoScrollY is not
        // updated while scrolling.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request and menu flags are saved so onCreate can restore them before the
        // options menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made while stopped is picked up.
        podcastPlayMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already requested; the START action carries player
        // type 3.
        if (!this.serviceBound && !this.serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent =
                    new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // broadcastManager is set in onCreate, which always runs before onStart; each receiver is
        // registered only when null so a repeated start does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Registers for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Registers for every manager result this activity handles, including the save result.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the service's state at once if it is already bound from an earlier start.
        refreshPlaybackUi();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes to the
        // playlist file do not overlap.
        if (playlistExpandable) {
            /*
             * Save state of the playlist if needed.
             */
            if (!Radio93448_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancels the cache task with interruption before the services it reads are unbound.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound without a check because onStart always binds it.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;

        // Each receiver is unregistered and nulled so onStart recreates and registers it.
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

        // The loop restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlink();

        // Nulled so the next lookup finds the views again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Leaves the refresh item collapsed and the spin flag cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, and the controls keep their background; textColor goes to
        // applyThemeColors, where -1 means use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Tints the icons and texts after the background is set.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        // The manager reads the playlist from the static slot, so it must be set before the
        // service starts.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93448.PlaylistManager.action.SAVE", null, this,
                Radio93448_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reposts itself every 1000 ms while the service plays, through whichever of the seek bar or
     * time view exists; it stops once playback stops, and refreshPlaybackUi and onStop remove
     * pending runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service nothing is updated or reposted, which ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String posText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTimeText(posText);
                    }
                    else {
                        // A -1 position goes to the seek bar as is; ProgressBar clamps progress to
                        // its range.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting on the view ties the loop to that view's handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String posText = TimeFormatter.format(position);
                        setCurrentTimeText(posText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93448_activity_title);

        // Replaces the stub with the radio controls layout; NO_ID as the inflated id keeps the
        // layout's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps ids such as play and pause from being overridden by the stub's id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons get this activity as click listener; onClick tells them apart by id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Stored before refreshPlaylistView, which needs it to attach the adapter.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Filled only once while still unset.
        if (defaultTitleId == -1) {
            defaultTitleId = ThemeColors.getAccentColor(this);
        }

        // True while track info is being shown or retrieved
        boolean trackInfoPending = false;
        // Restores track-info state; a pending item also counts as track info pending, which later
        // blocks the cache age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was still running, so onPrepareDialog restarts
            // it.
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown immediately instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The restored spin request is replayed by onCreateOptionsMenu.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromIntent = false;

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The requested track is read only on a fresh creation, so a recreated activity does
            // not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            // Launches from a notification do not auto-play the first track.
            fromIntent = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; from a notification, or after
        // recreation, it gives false.
        autoPlayPending = savedInstanceState == null && !fromIntent;
        // When the manager is idle, the playlist is either loaded from cache or built directly
        // from the resource arrays.
        if (!Radio93448_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93448_track_types,
                    R.array.Radio93448_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Example: no track info showing or pending gives a one-day age limit; otherwise 0
                // is passed as the age limit.
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built here from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93448/radio_playlist_461289_504518_93448";
                Playlist.PlaylistExpander configured = builder.withResources(this,
                        R.array.Radio93448_track_files, R.array.Radio93448_track_titles,
                        R.array.Radio93448_track_descriptions, R.array.Radio93448_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh creation, since
            // recreation restored it; the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93448_track_types,
                        R.array.Radio93448_track_files);
            }

            // An expansion in progress shows the spinner until its result arrives.
            if (Radio93448_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation for lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until the swatch callback supplies others.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch so its result does not post to a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Drops the service reference; the binding itself is released in onStop.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items left unhandled here are passed to the superclass at the end.
        switch (item.getItemId()) {
            // Saves the scroll position before the list is rebuilt by expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Handled by a toast only; no scrolling is done.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Radio93448.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Shuffle items leave handled false, so the superclass also sees them after the mode
            // is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            // The share text prefers the service's now-playing text, skipping the no_track text,
            // plus the stream uri for live items; otherwise it describes the playlist's current
            // item.
            case R.id.share:
                Intent sendIntent = null;

                String body = "";
                // Example: now playing "Tune" on a live stream gives the listening_to text for
                // "Tune", a space, then the stream uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem record = audioService.getCurrentItem();
                    if (record != null && record.type.isLiveStream()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += record.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track and the playlist has a
                    // current index.
                    body = describeTrack(playlist.getCurrentItem());
                }

                // An empty body falls back to the listening_to text built from the default colour
                // name.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, defaultTitleId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(sendIntent);

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass, which may also handle them.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state whenever the activity leaves the foreground.
        savePlaybackState();

        // Any pause ends the retained configuration-change mark.
        configChangePending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory ;
        final View textEntryView ;

        // show the dialog for the dialog id specified in the parameter id
        switch(id) {
            // The progress dialog shows while a fetch runs; onPrepareDialog starts the fetch.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog so it is
                // rebuilt next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio93448.this.trackInfoTask != null) {
                            Radio93448.this.trackInfoTask.cancel(true);
                            Radio93448.this.trackInfoTask = null;
                            Radio93448.this.pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;

            // Inflated once per created dialog and kept in trackInfoView so onPrepareDialog can
            // fill it every time it is shown.
            case DIALOG_TRACK_INFO:
                /* inflate the track info view */
                factory = LayoutInflater.from(this);
                textEntryView = factory.inflate(R.layout.audio_track_info, null);
                // The builder is returned directly, bypassing the fallback to the superclass
                // below.
                this.trackInfoView = textEntryView;
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Prepare a dialog for display. This method is called each time
     * a dialog is shown, which allows dynamic changes dependent
     * on state; for example, the album and artist info only show
     * for non-empty strings.
     * @param id the dialog id
     * @param dialog the dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading and divider only when its text is non-empty, and
        // hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // A dialog restored while nothing is being shown is left unfilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription !=
                        null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; it is only restored when
                        // the description section is visible.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch: StreamMetadataTask for live streams,
            // AssetInfoTask for assets, StreamInfoTask for anything else.
            final AudioItem pending = this.pendingTrackItem;
            if (pending != null) {
                // For a live stream whose uri equals lastBadHtml, the fetch is skipped and empty
                // information is shown at once.
                if (pending.type.isLiveStream()) {
                    if (isNewHtml(pending.uri)) {
                        this.pendingTrackItem = pending;

                        final StreamMetadataTask.Listener receiver =
                                new StreamMetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(final ShoutcastInfo result, final String badHtml) {
                                        // A non-null badHtml from the task is stored so isNewHtml
                                        // skips that uri next time.
                                        if (badHtml != null) {
                                            lastBadHtml = badHtml;
                                        }
                                        showTrackInfo(pending, result, null);
                                    }
                                };

                        StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, ShoutcastInfo.empty(), null);
                    return;
                }

                // Kept set during the fetch so a recreation can restart it.
                this.pendingTrackItem = pending;
                final TrackInfoTask.Listener receiver =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final AudioItem tags) {
                                showTrackInfo(pending, ShoutcastInfo.empty(), tags);
                            }
                        };
                // Assets are opened from the app's assets and read through a file descriptor.
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    this.trackInfoTask = assetTask;
                    try {
                        String filePath;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        if (folder == null || ("").equals(folder)) {
                            filePath = pending.uri;
                        }
                        else {
                            filePath = folder + "/" + pending.uri;
                        }

                        AssetFileDescriptor assetFD = getAssets().openFd(filePath);
                        assetTask.execute(new AssetFileDescriptor[]{assetFD});
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened the fetch is dropped and the dialog
                        // shows the item's basic information instead.
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(pending, ShoutcastInfo.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item type is fetched by uri.
                StreamInfoTask metadataTask = new StreamInfoTask(receiver);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{pending.uri});
                return;
            }
            // No pending item means there is nothing to fetch, so the progress dialog is removed
            // on the next loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the MENU constants used by ensureStoragePermission; a grant
        // resumes setting the sound for pendingPermissionItem.
        switch (requestCode) {
            case Radio93448.MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*
                     * Resume the operation - setting the ringtone.
                     */
                    setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Radio93448.MENU_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Radio93448.MENU_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pair is cleared after every result, granted or not, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Created and registered in onStart while null, and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
}
