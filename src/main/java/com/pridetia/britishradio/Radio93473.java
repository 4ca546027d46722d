/*
 * Lists the tracks of one radio playlist, plays them through a bound AudioService, and mirrors the
 * player's state in a row of controls, a blinking time label and the list rows. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded from a saved JSON
 * file and rebuilt through Radio93473_PlaylistManager. The manager's results come back as local
 * broadcasts and are handed to the service by syncServicePlaylist. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers, and onStop undoes each of these.
 * Long-pressing a row offers track info, sharing, sound setting and download actions keyed by menu
 * group id; track info runs through a progress dialog whose preparation starts a background fetch
 * and whose result opens a second dialog. Shuffle, repeat and the list scroll position are kept in
 * shared preferences, and dialog and status text survive recreation through the saved instance
 * state.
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
 * Acts as the click listener for the player buttons and as both listeners of AudioListAdapter, so
 * row taps reach onItemClick and long presses reach onCreateContextMenu. The adapter is created in
 * refreshTrackList with this activity passed three times.
 */
public class Radio93473 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // A unique ID that identifies the playlist
    private final static String PLAYLIST_ID = "Radio93473/radio_playlist_461289_504518_93473";

    /**
     * Interface to check for the existence of the parent activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // We save instance values using these strings as keys for the saved state bundle
    private final static String SAVED_LIST_INDEX = "listIndex";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml. Keeping that value across recreation lets a live stream's metadata
     * fetch still be skipped when the stream's uri equals it.
     */
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning, which is true when the refresh spinner was asked for before its menu
     * item existed; onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Stores needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    // Request code used when asking for the write settings permission
    private static final int REQUEST_SAVE_PERMISSION = 50;

    // IDs of access string resources that need to be cached
    int appNameId = -1;

    // Save information for a pending ringtone permissions request
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting on a permission. -1, like pendingRingtoneType, means
     * nothing is pending, and onActivityResult replays the request only when both fields are set.
     */
    private int pendingItemId = -1;

    /**
     * Name of the shared preferences file returned by getAudioPreferences. It holds the
     * PLAYLIST_MODE and REPEAT_MODE entries and is separate from the activity-private preferences
     * used by savePlaybackState.
     */
    private static final String KEY_PREFERENCES = "com.pridetia.britishradio.AudioActivity";

    // ID of the track to auto-play
    private int autoPlayTrack = -1;

    // True if autoplay should occur when tracks are loaded
    private boolean autoPlayOnLoad;

    // AudioService that does the actual streaming and playing
    private AudioService audioService;

    // Object that handles broadcasts from the AudioService
    // It sets the UI state based on the state of the player
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts from AudioService, which arrive through the LocalBroadcastManager
         * registration made in onStart. STATE_CHANGED drives the buttons, seek bar and blink;
         * POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore events for our player when another one is playing
            if (!isPlayingThisPlaylist()) {
                // The service broadcasts for whatever playlist it holds, so updates are dropped
                // unless its playlist isSameAs this screen's; otherwise another screen's track
                // would drive this UI.
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must name a PlaybackState constant exactly, because Enum.valueOf
                // below rejects any other string.
                String strState = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The player has different states that determine behavior
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, restarts the blink, and resets the seek bar and time to zero for the
                    // new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped: the seek bar is looked up again because onStop sets seekBar to
                    // null, and this broadcast can arrive before anything else restores it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared unless it already shows the no_track
                        // text, so that message stays on screen; a null statusText leaves the
                        // title unchanged.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi refreshes the time and restarts the one-second
                    // progress loop, then the buttons and the blink follow.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the blinking stops and the play button comes back.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;

                    default:
                        break;
                }

                // When play state changes, we update the UI to reflect the state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows reflect playback state, so any state change redraws the whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is absent. When no seek bar is
                // inflated, only the time label moves.
                if (seekBar != null) {
                    int nPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nPosition);
                    setTimeText(TimeFormatter.format(nPosition));
                } else {
                    int nPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(nPosition));
                }

            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title is not already no_track, which keeps
                // the title empty after a stop, as the Stopped case does.
                String strText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (strText != null && strText.length() != 0) {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        strText = "";
                    }
                } else {
                    strText = getString(R.string.no_track);
                }
                setTrackTitle(strText);

            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; the rest of the UI keeps its
                // state.
                String strText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (strText != null) {
                    setTrackTitle(strText);
                }
            }
        }
    }

    // Object that handles broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Object that handles broadcasts from the AudioCacheService
    // Not used at the moment
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // The connection object that handles connecting the AudioService to the Activity
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder, marks it bound and refreshes the controls, then
        // reconciles playlists. A service with no tracks gets this screen's list. A service list
        // that isSameAs this one replaces this screen's copy and the adapter's. A different list
        // is left as it is.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // updatePlaybackUi leaves the blink alone, so a paused state of this playlist is shown
            // here by stopping it.
            if (audioService != null && isPlayingThisPlaylist()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.stop();
                    }
                }
            }

            // If we have a playlist already, confirm the services copy
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // In both adopting branches the service's autoplay is turned off, and player type
                // 3 is set before any track is started from here.
                if ( newPlaylist == null || newPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (!playlist.isSameAs(newPlaylist)) {

                } else {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // A pending autoplay request is honoured only once the service is bound; an
                // explicit track index wins over playing the first track, and both flags are
                // cleared so it fires once. As in the list refresh, it starts only when the
                // service is idle, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives isSamePlaylist false and
                // canAutoPlay true. A service paused on this playlist gives canAutoPlay false, so
                // the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // The AudioCacheService that saves downloaded and streamed audio to the device
    private AudioCacheService cacheService;

    // True when a connection to the AudioCacheService is made
    private boolean cacheBound;

    // Connection object for the AudioCacheService that is used when binding
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // File selection runs before mergeAndDelete is given the activity-specific name. Code
            // elsewhere in this class checks cacheService for null and falls back to intents, or
            // skips the action, until this callback has set it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93473_cache.dat");
        }

        // Clears the bound flag and cacheItemInfo but keeps the cacheService reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemInfo = null;
        }
    };

    // Local broadcast manager to listen for broadcasts from Audio and Audiocache services
    private LocalBroadcastManager broadcastManager;

    // The receiver for the audio broadcasts
    private AudioServiceReceiver audioReceiver;

    // The receiver for the ringtone broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // The task that refreshes the status of the cache entries
    private CacheRefreshTask cacheSyncTask;
    /**
     * Background pass that checks the cache service's entries for this playlist against the files
     * on disk and against the player's current item, then redraws the list if any entry changed.
     * owner must be assigned before execute, because doInBackground reads every field through it.
     */
    final class CacheRefreshTask extends AsyncTask {

        // We need a reference to the activity because we're a real task class, not anonymous
        Radio93473 owner;

        /**
         * Runs off the main thread and reads owner.playlist, owner.cacheService and
         * owner.audioService directly. A null playlist or cache service gives false and no
         * changes.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // When caching is disabled keepFiles is false, so every fileExists test below
                // fails and each cached entry that is found loses its flag. downloadFiles gates
                // the start of queued downloads.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Only items of the service's own playlist can be the current one; for any
                    // other list the comparison is made against AudioItem.empty() instead.
                    AudioItem currentItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int c = owner.playlist.size();

                    // Go through each track and set the status
                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        // Null entries are skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // If there's an entry for the track, update the cache status
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);
                            // A cached entry whose file is gone, or whose file no longer counts
                            // because caching is off, loses its cached flag. Example: keepFiles is
                            // true and filePath is set, but the path from getFilePath(url) does
                            // not exist, so setItemFlag(url, false) runs and changed becomes true.
                            if (cacheItem.cached) {
                                boolean fileExists = keepFiles &&
                                        owner.cacheService != null && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(url)).exists();

                                if (!fileExists) {
                                    owner.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry that is not yet flagged as cached is flagged
                                // when its file is present, or reset to NONE when it is not. Both
                                // outcomes count as a change.
                                boolean fileExists = keepFiles &&
                                        owner.cacheService != null && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(url)).exists();

                                if (fileExists) {
                                    owner.cacheService.setItemFlag(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading only when auto-download is on and
                            // the track is downloadable and not a live stream. Starting it is not
                            // counted as a change.
                            if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) &&
                                       (!isCurrentPlaylist || !isCurrentItem)) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED, clearing marks left by
                                // a track that is no longer current.
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The currently playing track takes its status from the player
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current item's status comes from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other player state. This runs even for items that have no cache
                            // entry.
                            if (owner.audioService.isPlaying()) {
                                owner.cacheService.setItemStatus(url,
                                        owner.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;

                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // With no audio service bound, only the file checks run; playback marks and
                    // queued downloads are left alone.
                    int c = owner.playlist.size();

                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);
                            // Here fileExists is computed before the branch. Entries that are
                            // cached and have a file, and uncached entries that are not
                            // DOWNLOADED, hit continue and do not count as changes.
                            boolean fileExists = keepFiles &&
                                    owner.cacheService != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0 &&
                                    new File(owner.cacheService.getFilePath(url)).exists();
                            if (cacheItem.cached) {
                                if (fileExists) {
                                    continue;
                                }
                                owner.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (fileExists) {
                                    owner.cacheService.setItemFlag(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether the list must be redrawn.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. A cancelled task or a pass with no changes leaves the list
         * alone, and a missing recycler view is tolerated.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Information for showing track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState writes it while the dialog shows,
     * showTrackInfo resets it to 0, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;  // Cached between instantiation
    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onPrepareDialog hides the
     * heading, line and text of each empty one, and onSaveInstanceState carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being retrieved and the task retrieving it
    AudioItem pendingItem;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile because the metadata callback may write it off the main thread while
	 * onPrepareDialog and onSaveInstanceState read it.
	 */
	volatile String lastBadHtml;

    // True if the playlist can be expanded from its resources
    private boolean playlistExpandable;

    // True while the activity is being recreated after a configuration change
    private boolean resumingFromConfig;

    // List of tracks
    protected RecyclerView recyclerView;

    // Layout manager handles how the list works and we keep track of it to get the
    // index of the first visible item to save it betewen sessions
    protected LinearLayoutManager layoutManager;

    // Refresh item shown in the options menu
    private MenuItem refreshMenuItem;

    /**
     * True while a refresh spin is wanted but not yet shown. startRefreshSpinner sets it and
     * clears it again once the menu item could be expanded.
     */
    private boolean refreshSpinning;
    /**
     * Set when the playlist is expandable; only then does the options menu keep its refresh item.
     */
    private boolean needRefreshAction;

    // True if we are currently showing the track info dialog
    boolean showingTrackInfo;

    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * for the download-then-play intent.
     */
    private static final String PLAYLIST_FILENAME = "Radio93473_playlist.json";

    /**
     * This screen's working copy of the playlist. The manager receiver replaces it with the
     * manager's result, and onServiceConnected may swap in the service's instance.
     */
    private Playlist playlist;
    private CacheSession cacheItemInfo;

    // Indicates what type of player we'll be using
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * View references looked up lazily. onStop sets trackTitleView and seekBar to null so that
     * they are found again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // cached toast notification to prevent flooding the system
    private Toast toast = null;

    // Toolbar and title theme colors
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    // Saved variables
    private int toolbarColor;

    // Status text shown as the track title
    private String statusText;

    // True if the service is bound
    private boolean serviceBound;

    // True if service is starting - we hold off binding until it's started
    private boolean serviceStarting;

    // Control whether each menu item is shown or hidden
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    // Control whether the share action button is shown or not
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable applies on its next run. It flips after each run, so the label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; it carries dialog work from the track info
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expand error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced. It is true when the service has no playlist
                // or still holds the list this screen had, and only then is the new list pushed to
                // the service again after syncServicePlaylist.
                boolean isNewPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Each loaded list starts with repeat OFF, while shuffle comes from
                // getShuffleMode, so the saved shuffle choice is applied to the fresh object.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the result back - it will be the right instance of the object
                Playlist result = Radio93473_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist returns the object the manager produced; a null result leaves
                // the screen unchanged.
                if (result != null) {

                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the current playlist is set appropriately if it's changed
                    syncServicePlaylist(playlist);

                    // Refresh the position and cached status of the items in the list
                    refreshTrackList();

                    // Save the playlist to file
                    savePlaylist();

                    if (isNewPlaylist) {
                        audioService.setPlaylist(Radio93473.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }


            } else if ("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load the playlist so we expand it
                expandPlaylist();

            } else if ("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same decision as for a loaded list. An expanded list is not saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isNewPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the result back - it will be the right instance of the object
                Playlist result = Radio93473_PlaylistManager.getCurrentPlaylist();
                if (result != null) {

                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the current playlist is set appropriately if it's changed
                    syncServicePlaylist(playlist);

                    // Refresh the position and cached status of the items in the list
                    refreshTrackList();

                    if (isNewPlaylist) {
                        audioService.setPlaylist(Radio93473.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();

            } else if ("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.ERROR".equals(action)) {

                // If there was an error
                String strStatus = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf rejects
                    // any other string. Only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart, then unregistered and set to null in onStop, so null means it is not
     * listening.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Hands the given playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list; otherwise nothing happens.
        if (audioService != null && newPlaylist != null) {
            // When the service already holds a list, the selected track is carried over before the
            // swap, so playback keeps its place in the new object.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // If the service's list does not match this screen's list, a service holding some
                // other playlist is left alone and the method returns. For the same playlist the
                // current index is worked out again.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the item the service is playing.
                    // Otherwise the item is looked up in the new list with indexOf, then by uri.
                    // Example: old index -1 and a current item with uri U give
                    // newPlaylist.indexOfUri(U), say 4.
                    int idx = oldList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(
                            oldList.getItem(idx), audioService.getCurrentItem())) {
                        // Find the item that is currently playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // An index that fails isValidIndex, such as -1 when the item was not found,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // The new list takes on the service's playback state, so rows and saved state read
                // the same state as before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list, so a first list is handed over without
            // any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called when an item in the list view is clicked; plays the clicked track.
     *
     * @param index the 0-based index int the list of tracks of the clicked item
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored before playTrack would set them on the playlist.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Interface for listening to the creation of the context menu
     * <p>
     * Called when an item in the list view is being operated on by long click
     * This is where we add the items that show in the context menu
     * </p>
     *
     * @param index the 0-based index int the list of tracks
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // An invalid index gets no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids pick the action in onContextItemSelected, and the item id carries the row
            // index: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The context menu can have each item conditionally removed
        // Ringtone setting needs a device with telephony
        if ( ringtoneMenuEnabled && hasTelephony()) {
            // hasTelephony counts a missing TelephonyManager as present, so the ringtone entry
            // appears unless the phone type is PHONE_TYPE_NONE.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Called to save last visible row number when we're backgrounded
    private void savePlaybackState() {
        // Writes to the activity's own preferences, which refreshTrackList reads to scroll back.
        // Nothing is saved before layoutManager exists.
        if (layoutManager != null) {
            int firstAdapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is saved instead.
            if (firstAdapterPosition == -1) {
                firstAdapterPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, firstAdapterPosition);

                    // We also save the player state
                    if (playlist != null) {
                        // The playback state is stored by name, and the current index as is, -1
                        // included.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Runs after the system write-settings screen opened by requestWriteSettingsPermission
        // closes. The result code is not used; canWriteSettings is checked directly instead.
        if (requestCode == REQUEST_SAVE_PERMISSION) {

            if (canWriteSettings()) {
                // If the grant arrived, the saved request is replayed, and it may still need the
                // storage permission.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemId);
                }
            } else {
                // Saving is no longer pending
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        // The base class still receives every result, this one included.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    // Return the selected order of the tracks - we use the setting from the last
    // time we had a playlist loaded if we don't have a playlist yet
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved shuffle preference, else the playlist's mode, else the service's, else
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws for a stored string that names no ShuffleMode constant.
            // setShuffleMode stores name(), so values it wrote round-trip.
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

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it by name, and
     * shows the message when it is non-empty. The options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * The service receives the mode through setRepeatMode, while this screen's list gets the field
     * set directly; REPEAT_MODE is written to the audio preferences as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * One Toast is created lazily and its text replaced, so quick repeated calls update a single
     * toast instead of queueing several.
     */
    private void showToast(String message) {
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
     * Below API 23 writing system settings needs no runtime grant, so true is returned. From 23
     * on, the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks the user. OK opens the system screen for this package, and
     * the answer comes back through onActivityResult with REQUEST_SAVE_PERMISSION.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {

        // We attempted a ringtone setting action so save what it was so we can do it later
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;

        // We prompt the user for permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The same listener serves both buttons, so which tells OK from Cancel; anything
                // but OK drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's entry.
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_SAVE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without pressing a button also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        };

        String strPrompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(strPrompt, listener, cancelListener);
    }

    /**
     * Second stage of setting a sound: checks the storage write permission and, if it is held,
     * calls setAsRingtone at once. The type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the same sound type.
     */
    private void requestRingtonePermission(int ringtoneType, int itemId) {

        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;

            // If we don't have the permission yet, we prompt the user for permission
            if (ContextCompat.checkSelfPermission(this, NEEDED_SAVE_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {

                // When Android suggests showing a rationale, the prompt appears first and the
                // request is made only after OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, NEEDED_SAVE_PERMISSION)) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    // Uses pendingRingtoneType as it stands when OK is tapped,
                                    // which is the value stored at the start of this method.
                                    ActivityCompat.requestPermissions(Radio93473.this,
                                            new String[]{NEEDED_SAVE_PERMISSION} , pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE :
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                        }
                    };

                    String strPrompt = getString(R.string.file_save_permission_request);
                    showPermissionDialog(strPrompt, listener, cancelListener);

                } else {
                    // Request it right away
                    ActivityCompat.requestPermissions(this,
                            new String[]{NEEDED_SAVE_PERMISSION}, ringtoneType);
                }

                // Without the permission nothing more happens here; the work continues in
                // onRequestPermissionsResult.
                return;
            }

            // We have permission so just act as if we had just been granted it
            switch (ringtoneType) {
                // Maps the menu group number to a RingtoneManager type: 1 ringtone, 2
                // notification, 3 alarm. Other values do nothing.
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending status to reflect that it's done
            pendingRingtoneType = -1;
            pendingItemId = -1;
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestRingtonePermission. On a grant the
     * sound is set for pendingItemId; any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the answer, including denials and codes passed to
        // the base class.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93473_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's list to the service, so pressing play can
                    // switch the service away from another playlist. It then starts at the list's
                    // current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the selection in this list moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                // Same split for next, with the local move marked as a manual advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Example: getShuffleMode returns SEQUENTIAL, so SHUFFLE is stored and the
                    // audio_shuffle_is_on toast shows; any other mode switches back to SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes, from the playlist's current one
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: ONE_TRACK becomes ALL_TRACKS with its toast. With no playlist the cycle
                // starts from OFF and moves to ONE_TRACK.
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by its group id, with the item id carrying the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int indexInList = item.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (indexInList == -1) {
            return super.onContextItemSelected(item);
        }

        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Groups 1 to 3 first ask for the write-settings grant when canWriteSettings is false;
            // otherwise they go straight to the storage permission check.
            case 1:{
                // Set the selected item as the device's system ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, indexInList);

                    } else {
                        requestWriteSettingsPermission(1, indexInList);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                // Set the selected item as the device's notification ringtone
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, indexInList);

                    } else {
                        requestWriteSettingsPermission(2, indexInList);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                // Set the selected item as the device's alarm ringtone
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, indexInList);

                    } else {
                        requestWriteSettingsPermission(3, indexInList);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Share this item with a new listening string

                if (shareMenuEnabled) {
                    // The share text is built from the row's track. A missing playlist or item
                    // shows an error toast and opens no chooser.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null) {

                            String strText = buildListeningText(audioItem);

                            if (strText.length() == 0) {
                                strText = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, strText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Get the track info and show it in a popup window
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(indexInList);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
                // Queues the track to download and play it when it's done
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(indexInList);
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents with equal action, data and component would
                        // otherwise be reused and share their extras.
                        int newId = RequestCodes.next();

                        Playlist thisPlaylist = playlist;

                        String thisTitle = thisItem.title;

                        // The intent sent when the download completes
                        Intent receivedIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The AudioService PLAY intent that fires when the download completes
                        // carries the row index, the player type, the playlist id and the
                        // manager's action prefix.
                        receivedIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", indexInList);
                        receivedIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (thisPlaylist != null) {
                            receivedIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }

                        receivedIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93473_PlaylistManager.getActionPrefix());

                        // The title is added only when it is non-empty.
                        if (thisTitle != null && !thisTitle.isEmpty()) {
                            receivedIntent.putExtra("com.pridetia.britishradio.extra.TITLE", thisTitle);
                        }

                        // The intent to send to the PlaylistManager if the playlist needs to be reloaded
                        Intent playlistIntent = Radio93473_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // A nested PendingIntent that asks the playlist manager to load
                        // PLAYLIST_FILENAME travels inside the PLAY intent.
                        receivedIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, newId, receivedIntent, 0);

                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(thisItem.uri, false, true, pendingIntent);

                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", thisItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // PendingIntent.getService returned null, so the user is told and the
                        // choice still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Group 12 downloads without autoplay. Groups 11 and 12 both skip live streams and
            // tracks that are not downloadable.
            case 12:
                // Queues the track to download
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(indexInList);
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(thisItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", thisItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the choice reaches
            // the final return true.
            case 13:
                // Aborts downloading the track
                if (playlist != null && cacheService != null) {
                    AudioItem thisItem = playlist.getItem(indexInList);
                    if (thisItem != null) {
                        cacheService.cancelDownload(thisItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(indexInList);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the service holds this playlist and the row is its
            // current track; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(indexInList)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(indexInList)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Resets the progress of the track
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Resetting the current track stops playback first, then zeroes its saved
                    // progress. For another track only the progress is zeroed, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(indexInList)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(indexInList), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(indexInList), 0);
                        reset = true;
                    }

                    // The list is redrawn after a reset so the row shows its progress back at
                    // zero.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deletes the downloaded file
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(indexInList);
                    if (thisItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(thisItem.uri);
                            return true;
                        }
                        // Delete falls back to a DELETE intent to AudioCacheService when the cache
                        // service is not bound.
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", thisItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A recognised group that breaks out of the switch is reported as handled here, even when
        // its action was skipped because of a disabled flag or missing data.
        return true;
    }

	/**
	 * Sets up the controls and the list, restores dialog and title state, reads the autoplay
	 * request, then gets the playlist either through the manager or synchronously from resources.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93473_activity_title);

        boolean startedFromNotification = false;

        // The controls live in a ViewStub that is inflated with radio_controls; if inflation
        // returns null, the stub is hidden.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The buttons get this activity as click listener, so onClick dispatches them by id.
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

        // The result is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Define the layout manager for the track list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ThemeColors.getAccentColor(this);
        }

        // Restore the saved state
        boolean trackInfoWanted;
        // trackInfoWanted becomes true when the dialog was showing or a fetch was in progress, and
        // that makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {

            trackInfoWanted = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoWanted;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A saved pendingItem means a fetch was interrupted; onPrepareDialog uses it to start
            // a new fetch when the progress dialog is shown again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoWanted = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The last title is put back at once, so the controls show it before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshSpinning lets onCreateOptionsMenu restart the spinner.
            refreshSpinning =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        } else {
            trackInfoWanted = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a recreated screen
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start that didn't come from the notification
        autoPlayOnLoad = savedInstanceState == null && !startedFromNotification;

        // When the manager is idle this screen starts the work itself; when the manager is already
        // loading or expanding, its broadcast delivers the list.
        if (!Radio93473_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93473_track_types,
            R.array.Radio93473_track_files);

            if (playlistExpandable) {

                // Expandable lists show the refresh action and are loaded from the saved file.
                // 86400000 ms is one day; 0 is passed instead when track info is showing or
                // wanted.
                needRefreshAction = true;

                // Load it asynchronously
                loadPlaylist(!showingTrackInfo && !trackInfoWanted ? 86400000L : 0L);

            } else {
                // A list that is not expandable is built synchronously from four resource arrays
                // under PLAYLIST_ID and shown at once.
                Playlist.PlaylistExpander keyedExpander = new Playlist.PlaylistExpander(this);
                keyedExpander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander expander = keyedExpander.withResources(this,
                        R.array.Radio93473_track_files,
                        R.array.Radio93473_track_titles,
                        R.array.Radio93473_track_descriptions,
                        R.array.Radio93473_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Update the UI contents from refreshed data
                refreshTrackList();
            }

        } else {

            // Only interested in this if we just opened the app from a cold start
            if (savedInstanceState == null) {
                // On a cold start during a manager load, the flags are computed again from the
                // resources; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio93473_track_types,
                                R.array.Radio93473_track_files);
            }

            // If it's expanding because of the startup load, re-enable the refresh spinner
            if (Radio93473_PlaylistManager.isExpanding(this)) {
                // The spinner is restarted so that a running expansion stays visible; until the
                // menu item exists, it stays pending through refreshSpinning.
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(3);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves the scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        resumingFromConfig = false;
    }

    /**
     * Creates the managed dialogs: 2 is the track info alert and 3 the indeterminate progress
     * shown during a fetch. Their contents are filled in onPrepareDialog, which runs on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case (2) : {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog clears showingTrackInfo, so it is not
                                // restored after recreation.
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
            case (3) : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. Without a running task the dialog just
                // closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Kill the task that's fetching the track info
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio93473.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default :
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a managed dialog each time it is shown: for 2 it writes the stored track info values,
     * and for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, line and text together or hides all
                // three, so empty values leave no bare headings.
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

                        // Restore the scroll position of the info text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing, since the description is the last section.
                        return;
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
            // The item is copied to a final local so the callbacks below can use it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get server metadata. A uri equal to lastBadHtml skips the fetch and
                // shows the dialog without stream details.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastInfo result, final String badHtml) {
                                if (badHtml != null) {
                                    // A non-null badHtml is remembered, so a later request whose
                                    // uri equals it skips the fetch.
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(item, result, null);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                    return;
                }

                pendingItem = item;
                // File tracks fetch their tags; the callback pairs an empty stream entry with the
                // item and its tags.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final AudioItem tags) {
                        // Files have no status page: the item's own title and description are shown,
                        // with the tags' artist, album and year.
                        final ShoutcastInfo result = ShoutcastInfo.empty();
                        showTrackInfo(item, result, tags);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: the playlist folder joined by "/" to the item's uri, or the
                        // uri alone when the folder is null or empty. Example: folder "music" and
                        // uri "a.mp3" give "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        // An asset that cannot be opened still produces the info dialog, with only
                        // the item's title and description, posted to run after this prepare call.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // Dismiss the progress dialog and show an empty entry on the UI thread
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by StreamInfoTask
                // from its uri.
                StreamInfoTask task = new StreamInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No item to get the info for
            if (handler != null) {
                // With nothing to fetch, the progress dialog is removed, posted so it happens
                // after the dialog has been shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

	// Called to start the activity so it synchronizes with the player state
    @Override
    protected void onStart() {
        // Binds both services and registers the receivers each time the screen becomes visible;
        // onStop reverses this.
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops a second bind while the first connection is pending. This intent
        // is used only for bindService here, not startService.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag check, and onStop unbinds it
        // without one.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // If we're not subscribed for progress/state updates from the player, add that now
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            // Receivers are created only when null, so onStart does not register them twice unless
            // onStop has run in between.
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

            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore UI state from current playback state
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, stops background work, unbinds and
     * unregisters, and drops view references that are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only start saving if we're not still busy expanding or loading the list
            if (!Radio93473_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unsubscribe from progress/state updates from the player
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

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

        // The loop restarts through updatePlaybackUi in onStart.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTicker);
        }

        // Set to null so that setTrackTitle and the Stopped case find the views again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * If the menu item exists, its action view is expanded and the pending flag is cleared;
     * otherwise the flag stays set until onCreateOptionsMenu calls this again.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if there is one and cancels any pending spin.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Call this to save the list to file to minimize the time to show it next time
    private void savePlaylist() {

        Intent intent = new Intent("com.pridetia.britishradio.Radio93473.PlaylistManager.action.SAVE",
                null, this, Radio93473_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is placed in the manager's current slot before the SAVE intent is sent.
        Radio93473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the title, time, progress loop and buttons in line with the service, but only when
     * the service holds this playlist.
     */
    private void updatePlaybackUi() {

        // Do nothing if there's no service
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // The title is read only when trackTitleView is null, which playTrack and onStop
                // arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means the player has none, and it is shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    // Starts the one-second progress loop; progressTicker reposts itself only
                    // while playing. A pending tick is removed first, so only one loop runs.
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }

            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Pause shows only while this playlist is playing, and play shows otherwise. Example: a
     * service playing another playlist gives visible false, so play stays visible here.
     */
    private void updatePlayButtons(boolean playing) {

        boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable list is brought up to date from the manager's
     * stored status: EXPANDED triggers another expansion, and SAVED a reload with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93473_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93473.PlaylistManager.action.LOAD",
                null, this, Radio93473_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Gives the manager a playlist built without resource arrays but carrying this screen's path
     * and modes, then asks it to fill the list from the four resource arrays and save it to
     * PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pridetia.britishradio.Radio93473.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93473_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93473_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93473_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93473_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93473_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93473_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        resumingFromConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves what onCreate reads back: the pending fetch, lastBadHtml, the dialog flag and values,
	 * the spinner and menu flags, and the title.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll, and uses up a pending autoplay
     * once both a playlist and the service exist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio93473));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Show the position on the list that was saved last time
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved index defaults to 0 when none was stored.
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track from the intent wins. It plays only if the service is stopped, or
            // paused on another playlist, and is cleared either way. Example: a service paused on
            // this playlist stays paused and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a pending autoplay nothing more is done.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so autoplay is tried at most once per fresh start,
            // whether or not it played.
            autoPlayOnLoad = false;
        }
    }

    /**
     * True only for a service that holds a list which isSameAs this screen's; the receivers, the
     * buttons and prev/next depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Plays a specific track by track index
	private void playTrack(int nPosition) {

        // The selection is set first, so both the adapter and the service see the new index.
        if (playlist != null) {
            playlist.setCurrentIndex(nPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter lookup is the gate: without an item at that index, or without the service,
        // nothing plays. recyclerView must be non-null here.
        AudioItem thisItem = adapter != null ? (AudioItem) adapter.getItem(nPosition) : null;
        if (thisItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", nPosition);
            startService(intent);

            // Setting trackTitleView to null makes the next updatePlaybackUi read the now-playing
            // text.
            trackTitleView = null;

            // If the service is already running, then we just update our UI
            if (!serviceBound) {
                // A service that is not bound yet is bound with the same intent, and
                // onServiceConnected then refreshes the UI.
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
	}

    /**
     * -1 means take the primary colour of the toolbar theme; other values are used as they are.
     * accentColor is derived from the theme, while the buttons and texts below are tinted with
     * themeColor.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;

        // If the theme attribute is not set, accentColor stays equal to themeColor.
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainTheme(this, themeRes), themeColor);
        }

        // Apply the colors to the buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the colors to the text
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the time label once and tolerates layouts without it.
     */
    private void setTimeText(String newTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newTimeText);
        }
    }

    /**
     * Progress loop: reads the position, updates the seek bar and label, and posts itself again
     * 1000 ms later while the player is playing. Once playback stops, the loop ends by itself.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int nPosition = audioService.getPosition();
                    if (nPosition != -1) {
                        seekBar.setProgress(nPosition);
                        setTimeText(TimeFormatter.format(nPosition));
                    } else {
                        // A -1 position goes to the seek bar as it is, and the label reads 0:00.
                        seekBar.setProgress(nPosition);
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The loop posts on the seek bar when there is one, and otherwise on the
                        // time label; onStop removes pending callbacks from the label.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int nPosition = audioService.getPosition();
                    if (nPosition != -1) {
                        setTimeText(TimeFormatter.format(nPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title with an optional bracketed artist, album and year, followed by
     * the uri for remote tracks, or just the uri when the title is empty, all wrapped in
     * listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String strText = "";

        if (item != null) {
            String strTitle = item.title;
            if (strTitle != null && strTitle.length() > 0) {
                String strArtist = item.artist;
                String strAlbum = item.album;
                String strYear = item.year;

                boolean hasArtist = strArtist != null && strArtist.length() > 0;
                boolean hasAlbum = strAlbum != null && strAlbum.length() > 0;
                boolean hasYear = strYear != null && strYear.length() > 0;

                // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
                // 1999)"; with only a year it becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    strTitle += " (";

                    if (hasArtist) {
                        strTitle += strArtist;
                        if (hasAlbum) {
                            strTitle += ", " + strAlbum;
                        }
                        if (hasYear) {
                            strTitle += ", " + strYear;
                        }
                    } else if (hasAlbum) {
                        strTitle += strAlbum;
                        if (hasYear) {
                            strTitle += ", " + strYear;
                        }
                    } else {
                        if (hasYear) {
                            strTitle += strYear;
                        }
                    }
                    strTitle += ")";
                }

                // Remote tracks append a space and their uri to the title text.
                if (item.isRemote()) {
                    strText = (strTitle.length() > 0 ? strTitle + " " : strTitle) + item.uri;
                } else {
                    strText = strTitle;
                }
            } else {
                // If we have no title, just use the uri
                String strUri = item.uri;
                // With neither a title nor a uri, the text inside listening_to is empty.
                if (strUri != null && strUri.length() > 0) {
                    strText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, strText);
    }

    /**
     * Final step of setting a sound: checks storage, the item and the device, then passes the
     * item, the folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int indexInList, int ringtoneType) {

        // First we make sure we have storage
        String state = Environment.getExternalStorageState();
        // Stops with a toast naming the sound type when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String strMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // If we have a playlist, we start the service to set the ringtone for that item
        if (playlist != null) {
            // An invalid index yields no item, which leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(indexInList) ?
                    playlist.getItem(indexInList) : null;
            if (item != null) {

                // Can't set radio streams as ringtones, alarms, notifications
                if (item.type.isLiveStream()) {
                    String strMessage = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Cannot set system ringtone on device with no telephony
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the phone ringtone needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The outcome is broadcast as RINGTONE_SET or ERROR, the two actions
                // ringtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);

            } else {
                String strMessage = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String strMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an OK/Cancel alert with one click listener for both buttons and a separate listener
     * for dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers in this class pass only the three
     * types handled, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    // Called with the result of a track info task
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackEntry, final AudioItem tags) {

        // Clears the fetch state first, then does all UI work in a post to the main-thread
        // handler, since the task callbacks that call this may not run on that thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removes the progress dialog so that a later fetch creates it again.
                    removeDialog(3);

                    String strProgress = "";
                    // Stream details are shown only for an entry other than ShoutcastInfo.empty(),
                    // which is compared by reference.
                    if (trackEntry != null && trackEntry != ShoutcastInfo.empty()) {

                        String strCR = System.getProperty("line.separator");

                        if (trackEntry.getSongTitle().length() > 0) {
                            // With a song title, the track title and the song title are joined by
                            // two line separators.
                            trackInfoTitle = item.title + strCR + strCR + trackEntry.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status heading and text
                        if (trackEntry.status != 0) {
                            // A non-zero status reads as online, and zero as offline.
                            strProgress = getString(R.string.metadata_status_online) + strCR;
                        } else {
                            strProgress = getString(R.string.metadata_status_offline) + strCR;
                        }

                        // Current listeners heading and text
                        strProgress += getString(R.string.metadata_current_listeners,
                                trackEntry.currentListeners, trackEntry.uniqueListeners) + strCR;

                        // Peak listeners heading and text
                        strProgress += getString(R.string.metadata_peak_listeners,
                                trackEntry.peakListeners) + strCR;

                        // Max listeners heading and text
                        strProgress += getString(R.string.metadata_max_listeners,
                                trackEntry.maxListeners) + strCR;

                        // The stream block has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        strProgress += getString(R.string.metadata_bitrate, trackEntry.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = strProgress;
                    // Without tags, artist, album and year are empty, so their sections are
                    // hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for each new result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

	// Assigns the new title to the track title view
    private void setTrackTitle(String newTitle) {
        // statusText mirrors the title, so onSaveInstanceState can restore it and the receivers
        // can compare it with no_track.
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    // Gets the name of the event to send to the analytics objects
    private static String getEventName() {
        // Always returns "radio_event".
        final String strEvent = "Radio".toLowerCase() + "_event";
        return strEvent;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise telephony is present
     * unless the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows share as an action when showShareAction is set, and keeps the refresh item only when
     * needRefreshAction is set, starting a spin that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item, the reference is cleared so the spinner methods skip the
            // menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Unhandled items go to the base class, including the shuffle
     * choices and, when a playlist exists, the repeat choices, which are passed on after being
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.share: {
                String strText = "";

                // Share text comes from the service's now-playing text plus the uri of a remote
                // track. Without a current track the playlist's current item is used, and an empty
                // result falls back to the generic listening text.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String strTitle = audioService.getNowPlayingText();
                    if (strTitle != null && strTitle.length() > 0 &&
                        !strTitle.equals(getString(R.string.no_track))) {
                        strText = getString(R.string.listening_to, strTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (strText.length() > 0) {
                            strText += " ";
                        }
                        strText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    strText = buildListeningText(audioItem);
                }
                if (strText.length() == 0) {
                    strText = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, appNameId));
                }

                // Start the Send action intent so the user can choose the app to
                // send the share action to
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
                startActivity(sendIntent);
            }
            break;

            case R.id.refresh: {
                // Refresh saves the scroll position first, then rebuilds the list through the
                // manager.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false after the mode is applied, so the base class still receives
                // the item.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    // Without a playlist the repeat choice is not applied, and the item goes to
                    // the base class.
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Here goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items return the base class's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running fetch, drops the service reference and stops the blink before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone. textColor goes to
     * applyThemeColors, where -1 means use the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Uses the audio_main layout, which supplies the recycler view and the stub looked up in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Storage permission that requestRingtonePermission checks and requests at runtime before a
     * sound is set.
     */
    private static final String NEEDED_SAVE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

}
