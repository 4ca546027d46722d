/*
 * Runs a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService,
 * while a bound AudioCacheService keeps records of downloaded copies. State comes back through
 * local broadcasts: AudioServiceReceiver updates the title, time text, seek bar and play/pause
 * buttons, and PlaylistManagerReceiver installs playlists that Radio93480_PlaylistManager has
 * loaded or expanded. Both service bindings and all three receivers are set up in onStart and
 * released in onStop, so the service fields can be null whenever the screen is not started.
 * Context-menu actions set sounds after storage and system-settings permission steps, share text,
 * show track info dialogs and manage downloads. Shuffle and repeat choices are written to shared
 * preferences.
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
 * Acts as the click listener for the control buttons and as both adapter callbacks, which is why
 * refreshPlaylistAdapter passes this same instance three times to AudioListAdapter.
 */
public class Radio93480 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A value of -1 means unset; onCreate then fills it from ThemeColors.getAccentColor, and the
     * share texts pass it to ThemeColors.getColorName when a track gives no text of its own.
     */
    int stationIndex = -1;

    // request codes for setting sounds
    private static final int SET_RINGTONE = 1;
    /**
     * With SET_RINGTONE these codes go to requestPermissions, so onRequestPermissionsResult can
     * tell which sound type to set once storage access is granted; setRingtoneAfterPermission maps
     * each to a RingtoneManager type.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult resumes the waiting sound change when canWriteSettings holds on return.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether a parent screen can
     * be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, painted on the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view by setTrackTitle. It is saved in onSaveInstanceState,
     * reapplied in onCreate, and compared with the no_track string to decide whether a stop or new
     * text should blank the title.
     */
    private String statusText;
    /**
     * Both are -1 when no sound change waits. setRingtoneAfterPermission and
     * requestWriteSettingsPermission set them, and they go back to -1 after the change runs or the
     * user declines, which onActivityResult checks before resuming.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * local broadcast receiver for audio state changes
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * local broadcast manager for receiver registration and unregistration
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null while unregistered. onStart creates and registers each one only when it is null, and
     * onStop unregisters and nulls it, so repeated starts never register a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * savePlaylistState reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls it back to that stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Created once by showToast and reused, so quick successive mode toggles replace the text of
     * the same toast instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the swatch title colour; it tints the play, pause and stop images and the title
     * and time texts.
     */
    private int themeColor = -536870913;
    /**
     * Starts each applyToolbarTheme call equal to themeColor and is replaced only when the
     * toolbar_theme attribute resolves.
     */
    private int accentColor = -536870913;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info ScrollView. It is saved across recreation, reapplied in
     * onPrepareDialog, and zeroed whenever fresh info arrives.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in dialog 2. An empty or null one hides its heading, divider line and text view
     * in onPrepareDialog; showTrackInfo and AssetTrackInfoCallback fill them, and all survive
     * recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * trackInfoShoutcast holds the multi-line status, listener and bitrate summary built in
     * showTrackInfo and is empty for non-stream items; trackInfoDescription is copied from the
     * item itself.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value is saved as a Parcelable; after
     * recreation onCreate takes it as a reason to load the playlist with a maximum age of 0
     * instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and nulled by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value reported as bad by StreamTrackInfoCallback; isNewHtml compares each stream uri with
     * it, and an equal uri skips the metadata fetch and shows plain info. Declared volatile, so a
     * write on any thread is visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the Radio93480 track type and file arrays. It gates the
     * save in onStop and the reload in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification. The first of
     * onServiceConnected and refreshPlaylistAdapter that has both a playlist and a service
     * consumes it, starting track 0 when the service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Cancelled and nulled in onStop; its doInBackground stops looping once cancelled.
     */
    private CacheSyncTask cacheTask;

    /**
     * recycler view showing the audio list
     */
    protected RecyclerView playlistRecycler;

    /**
     * Looked up lazily, and each may stay null when the layout lacks that control, so every use
     * checks for null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Found lazily by setTimeText. It also hosts the progress loop's postDelayed and the blink
     * visibility toggles.
     */
    private TextView currentTimeView;
    /**
     * Cleared in onStop and in playTrack; updateNowPlayingUi takes null as the sign that the title
     * must be rewritten from the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * Refresh action whose action view is expanded while an expansion runs; null when
     * needRefreshAction is false or before the menu is built.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when updateRefreshMenu ran before the menu existed; onCreateOptionsMenu then replays
     * it. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind already
     * requested, so onStart does not bind a second time before the connection arrives; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is found
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it. After recreation it also
     * stops onCreate from loading with the one-day age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may swap in the service's own instance when the
     * two are the same, and the manager receiver replaces it with loaded or expanded playlists.
     */
    private Playlist playlist;
    private CacheSession audioHelper;

    private SeekBar seekBar;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * the three sound entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; the next tick uses it to choose visible or invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; dialog work coming from task callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh start, -1 otherwise. It
     * takes priority over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Taken from the binder's serviceRef on connect; null until then and nulled again in
     * onDestroy, so each use checks it.
     */
    private AudioService audioService;
    /**
     * Set on cache service connect; the download and delete menu actions fall back to start
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Background pass that reconciles the cache service's record for each playlist item with files
     * on disk and with the audio service's playback state, then redraws the list if any record was
     * rewritten. It reads the activity's fields from the worker thread, and its loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * The activity whose playlist and services are read; held for the task's whole life.
         */
        Radio93480 activity;

        CacheSyncTask(Radio93480 i_activity) {
            activity = i_activity;
        }

        /**
         * foundMismatch turns true whenever a record is rewritten, and onPostExecute uses it to
         * decide whether to redraw the rows.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean foundMismatch = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {

                // With keepLocal false no file is checked, so every cached record loses its flag
                // and every downloaded record is reset to NONE.
                boolean keepLocal = CacheSettings.isCacheEnabled();
                // Only when this is true are QUEUED records restarted.
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this same playlist does its current item matter;
                    // otherwise each item is compared with AudioItem.empty().
                    boolean listeningToPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (listeningToPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Recomputed for each item, so it is true only while the loop is at the item
                    // matching the service's current item.
                    boolean playlistIsCurrent = false;
                    int count = activity.playlist.size();
                    // Items may be null; those are skipped without touching the cache.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            playlistIsCurrent = item.isSameAs(currentItem);
                            // getItem is reached only after hasItem, so items with no cache record
                            // skip the file checks.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record stays flagged only when keepLocal is on, its
                                // filePath is non-empty, and the file at getFilePath of that path
                                // exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // clear the local flag if the cached file is gone
                                    boolean local = false;
                                    if (keepLocal
                                            && activity.audioCacheService != null) {
                                        String localUri = cacheItem.filePath;
                                        if (localUri != null
                                                && localUri.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(localUri);
                                            File file = new File(path);
                                            local = file.exists();
                                        }
                                    }
                                    if (!local) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        foundMismatch = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a downloaded item is either marked local or reset
                                    boolean local = false;
                                    if (keepLocal
                                            && activity.audioCacheService != null) {
                                        String localUri = cacheItem.filePath;
                                        if (localUri != null
                                                && localUri.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(localUri);
                                            File file = new File(path);
                                            local = file.exists();
                                        }
                                    }
                                    // Every DOWNLOADED record counts as a change: it is flagged
                                    // cached when its file exists, and set back to NONE when it
                                    // does not.
                                    if (local) {
                                        // keep local item
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundMismatch = true;
                                }

                                // restart queued downloads if needed
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record restarts only when auto-download is on, and
                                // never for a live stream or an item that is not downloadable.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {

                                        activity.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING is marked STOPPED
                                    // unless this item is the service's current one on this
                                    // playlist.
                                    if (!listeningToPlaylist
                                            || !playlistIsCurrent) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        foundMismatch = true;
                                    }
                                }
                            }

                            // The current item's record is made to match the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, untouched when stopped.
                            // This runs for items without a cache record too, and marks a change
                            // on every pass while playing or paused.
                            if (listeningToPlaylist
                                    && playlistIsCurrent) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    foundMismatch = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    foundMismatch = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service: only correct the cache flags
                    int count = activity.playlist.size();
                    // The same file checks as in the service branch, without any playback-state
                    // syncing; a change to one copy of these checks needs the same change in the
                    // other.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // clear the local flag if the cached file is gone
                                    boolean local = false;
                                    if (keepLocal
                                            && activity.audioCacheService != null) {
                                        String localUri = cacheItem.filePath;
                                        if (localUri != null
                                                && localUri.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(localUri);
                                            File file = new File(path);
                                            local = file.exists();
                                        }
                                    }
                                    if (!local) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        foundMismatch = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a downloaded item is either marked local or reset
                                    boolean local = false;
                                    if (keepLocal
                                            && activity.audioCacheService != null) {
                                        String localUri = cacheItem.filePath;
                                        if (localUri != null
                                                && localUri.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(localUri);
                                            File file = new File(path);
                                            local = file.exists();
                                        }
                                    }
                                    if (local) {
                                        // keep local item
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundMismatch = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxes the flag for onPostExecute.
            return new Boolean(foundMismatch);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped after cancellation, so a task cancelled in onStop does not touch the list.
            if (!isCancelled() && result) {
                if (activity.playlistRecycler != null) {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Bound in onStart and unbound in onStop. On connect it selects the shared audio_cache.dat
     * store, then calls mergeAndDelete with this screen's Radio93480_cache.dat file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder; serviceRef.get() yields the running cache
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93480_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and the helper are dropped; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            audioHelper = null;
        }
    };

    /*
     * menu command to refresh the playlist
     */
    private void expandPlaylist() {
        // Starts Radio93480_PlaylistManager with the EXPAND action; the manager's
        // PLAYLIST_EXPANDED or ERROR broadcast comes back to PlaylistManagerReceiver.
        Intent i = new Intent("com.pridetia.britishradio.Radio93480.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93480_PlaylistManager.class);

        // The playlist built here carries the current shuffle mode and repeat OFF, and is stored
        // as the manager's current playlist before the service starts, so the manager works from
        // it.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        String playlistPrefix = "Radio93480/radio_playlist_461289_504518_93480";

        int trackFiles = com.pridetia.britishradio.R.array.Radio93480_track_files;
        int trackTitles = com.pridetia.britishradio.R.array.Radio93480_track_titles;
        int trackDescriptions = com.pridetia.britishradio.R.array.Radio93480_track_descriptions;
        int trackTypes = com.pridetia.britishradio.R.array.Radio93480_track_types;

        // The prefix ties the expanded entries to this screen's playlist assets.
        playlistExpander.prefix = playlistPrefix;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Playlist updatedPlaylist = playlistExpander.build();

        Radio93480_PlaylistManager.setCurrentPlaylist(updatedPlaylist); // remember the playlist.

        // The four resource array ids go in the intent, so the manager reads the same arrays that
        // onCreate uses.
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", trackFiles);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", trackTitles);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptions);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypes);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93480_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // Shows the refresh progress; hideRefreshMenu ends it when PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        updateRefreshMenu();
    }

    /*
     * toggle between play and pause button visibility
     */
    private void updatePlayPauseButtons(boolean play) {
        // Shows exactly one of the two buttons: pause only when play is true and the service holds
        // this playlist. For example, play true while another playlist plays gives playing false,
        // so the play button stays visible.
        boolean playing = false;
        if (play
                && isPlayingCurrentPlaylist()) {
            playing = true;
        }

        // Each button is looked up once and cached; a layout without it leaves the field null and
        // the step is skipped.
        ImageButton button = playButton;
        if (button == null) {
            button = playButton = (ImageButton) findViewById(com.pridetia.britishradio.R.id.play);
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton) findViewById(com.pridetia.britishradio.R.id.pause);
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /*
     * local broadcast receiver class for audio state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the five service broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist or either side
            // is missing, because the controls reflect only this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for an unknown state name and for a missing extra, so the
                // service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopping the blinker and forcing VISIBLE matters because a blink tick may
                    // have left the time text hidden.
                    case Playing:
                        updateNowPlayingUi();

                        // change play button to pause
                        updatePlayPauseButtons(true);

                        // re-enable progress time display if needed
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A new track is being prepared, so the title comes from the service and the
                    // seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // change play button to pause
                        updatePlayPauseButtons(true);

                        // re-enable progress time display if needed
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // reset seekbar and progress time for new track
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up here if it is not cached yet, so a stop always
                    // resets it when the layout has one.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.pridetia.britishradio.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // change pause button to play
                        updatePlayPauseButtons(false);

                        // re-enable progress time display if needed
                        if (progressBlinker != null
                                && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows no_track, so that message
                        // stays visible after a stop.
                        if (statusText != null
                                && !statusText.equals(getString(com.pridetia.britishradio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The blinking time text is the only pause indicator besides the play button.
                    case Paused:
                        // change pause button to play
                        updatePlayPauseButtons(false);

                        // blink time display to indicate pause
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                // All rows are redrawn after each state change.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the time text is updated either way and the
                // seek bar only when one exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, with a title other than no_track, it
                // becomes empty; otherwise the text is shown unchanged. For example, after a stop
                // blanks the title, a later non-empty text while still stopped keeps it blank.
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                String trackTitle = null;
                if (text == null
                        || text.length() == 0) {
                    trackTitle = getString(com.pridetia.britishradio.R.string.no_track);
                } else {
                    // don't override the "no track" text while stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService
                                .getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.pridetia.britishradio.R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                if (trackTitle == null) {
                    trackTitle = text;
                }

                setTrackTitle(trackTitle);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Registered in onStart for the set-ringtone result actions and unregistered in onStop.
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
     * Reacts to the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with repeat OFF and the stored shuffle mode, NOT_LOADED falls back to expanding, and
     * EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // repeat mode is always off; shuffle mode comes from the current settings
                boolean listeningToPlaylist = false;
                // Decided before the field is replaced: true when the service has no playlist or
                // the same one as the old field, in which case the service also receives the new
                // one below.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        listeningToPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null current playlist leaves the screen and the service as they were.
                Playlist newPlaylist = Radio93480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, so inside updateServicePlaylist both the
                    // field and the argument refer to the new playlist.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Only the LOADED path saves here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    // Also sets the service's player type as every other hand-over does.
                    if (listeningToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // update UI play button state
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService
                            .getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this playlist restarts the blink, since the new
                        // playlist carries no UI state.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // repeat mode is always off; shuffle mode comes from the current settings
                boolean listeningToPlaylist = false;
                // Same check as the LOADED path, against the old playlist field.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null
                            || currentPlaylist.isSameAs(playlist)) {
                        listeningToPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (listeningToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh progress always ends on
                // this broadcast.
                hideRefreshMenu();
            } else if ("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; loading and saving errors are ignored here.
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name the enum does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the running audio service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons from the service before the playlists are
            // reconciled.
            updateNowPlayingUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // An empty or missing service playlist receives this one; an identical one replaces
            // this screen's instance so both share the same state; a different non-empty playlist
            // is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist player = audioService.getPlaylist();
                if (player == null || player.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(player)) {
                    // The adapter then shows the service's instance, including its current index.
                    playlist = player;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(player);
                    }
                }
                // A track index from the launching intent takes priority over the default
                // first-track autoplay. Both are consumed once, so a reconnect does not replay.
                // As in the list refresh, autoplay starts only when the service is stopped, or
                // paused on a different playlist.
                boolean isAudioStopped = audioService.isStopped();
                // Computed after the reconciliation, so after a hand-over it is false and a paused
                // service does not autoplay; a service paused on a different playlist does.
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = isAudioStopped
                        || (audioService.isPaused() && playlistChanged);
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

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; whoever stops it also sets the
     * view VISIBLE, since a tick may have left it hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every second only while the service is playing, so a pause or stop ends the
     * loop at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // When a seek bar exists it hosts the repost; otherwise the time view does.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * called when an item in the audio list is clicked by the user
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * called on long press of an audio list item to create context menu
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id picks the action and the item id carries the track position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(6, position, 0,
                        com.pridetia.britishradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.pridetia.britishradio.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotPhone to be true.
            if (ringtoneAllowed
                    && isNotPhone()) {

                menu.add(1, position, 0, com.pridetia.britishradio.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.pridetia.britishradio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.pridetia.britishradio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.pridetia.britishradio.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * called on press of context menu item: ringtone, notification sound, alarm sound, share text, track info, etc.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu; -1 cannot carry one and
        // goes to the superclass.
        int position = item.getItemId();
        if (-1 != position) {
            int sourceId = item.getGroupId();
            // Groups 1 to 4 and 6 match the entries added in onCreateContextMenu.
            switch (sourceId) {
                // When settings can be written, the storage-permission step runs at once;
                // otherwise the user is first sent to the system write-settings screen, and
                // onActivityResult resumes from there.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Builds the share text for the pressed row, falling back to listening_to with the
                // station colour name when that text is empty.
                case 4: {
                    if (shareAllowed) {
                        // Stays null when there is no playlist or no item, and then only a toast
                        // is shown.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String trackText = buildListeningText(track);
                                if (trackText.length() == 0) {
                                    trackText = getString(com.pridetia.britishradio.R.string.listening_to,
                                            ThemeColors.getColorName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, com.pridetia.britishradio.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Remembers the item and opens dialog 3; onPrepareDialog starts the fetch for
                // trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a file-type track and plays it afterwards: a deferred PLAY intent for
                // this position, carrying the playlist id, the manager's action prefix, the title
                // and a deferred playlist-load intent, goes to the cache service's startDownload,
                // or, with no bound cache service, into a DOWNLOAD intent with AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null
                                && track.isDownloadable()
                                && !track.type.isLiveStream()) {

                            // Each PendingIntent gets its own RequestCodes.next() value, so the
                            // two deferred intents stay distinct.
                            int instanceId = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String title = track.title;

                            Intent downloadIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null) {
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }

                            String cachePrefix = Radio93480_PlaylistManager.getActionPrefix();
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    cachePrefix);
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }

                            // Lets the deferred play reload the playlist from
                            // Radio93480_playlist.json.
                            Intent loadIntent = Radio93480_PlaylistManager.createLoadIntent(this,
                                    "Radio93480_playlist.json");
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingDownloadIntent = PendingIntent.getService(this,
                                    instanceId, downloadIntent, 0);
                            if (pendingDownloadIntent != null) {

                                // The bound service takes the request directly; otherwise the
                                // cache service is started with an intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            track.uri, false, true,
                                            pendingDownloadIntent);
                                } else {
                                    Intent startDownloadIntent = new Intent(
                                            "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                            track.uri);
                                    startDownloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY",
                                            true);
                                    startDownloadIntent.putExtra(
                                            "com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                            pendingDownloadIntent);

                                    startService(startDownloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        com.pridetia.britishradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Plain download of a file-type track, with AUTOPLAY false when sent by intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null
                                && track.isDownloadable()
                                && !track.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13: {
                    if (playlist != null
                            && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }

                // Both groups start the pressed track.
                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause, and stop in group 17, act only when the service holds this playlist and
                // the pressed row is its current track.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean rc = playlist.isSameAs(audioService.getPlaylist());
                            if (rc) {
                                rc = playlist.isCurrentIndex(position);
                            }
                            if (rc) {
                                // The service is told no autoplay before the pause request, as in
                                // every manual control here.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean rc = playlist.isSameAs(audioService.getPlaylist());
                            if (rc) {
                                rc = playlist.isCurrentIndex(position);
                            }
                            if (rc) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Rewinds a track: for the current track of the playing playlist it stops playback
                // and zeroes the cached progress; for any other row it only zeroes that row's
                // progress. Both cases need a bound audio service.
                case 18: {
                    boolean updated = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean rc = playlist.isSameAs(audioService.getPlaylist());
                            if (rc) {
                                rc = playlist.isCurrentIndex(position);
                            }
                            if (rc) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    String trackPath = playlist.getUrl(position);
                                    audioCacheService.setItemProgress(trackPath, 0);
                                }

                                updated = true;
                            } else if (audioCacheService != null) {
                                // playing a different playlist, so only reset the cache item's progress
                                String trackPath = playlist.getUrl(position);
                                // Progress is keyed by the playlist url of the row.
                                audioCacheService.setItemProgress(trackPath, 0);

                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                }

                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                        track.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }

                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Reached only for item id -1.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set by the superclass through setContentView.
        super.onCreate(savedInstanceState);
        // Used for all receiver registration and unregistration.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.pridetia.britishradio.R.string.Radio93480_activity_title);

        // inflate the radio controls if included in layout
        ViewStub controlButtons = (ViewStub) findViewById(com.pridetia.britishradio.R.id.music_controls);
        // Inflates radio_controls into the stub; NO_ID keeps the inflated view's own id, so the
        // button lookups below find the play, pause and stop controls.
        if (controlButtons != null) {
            controlButtons.setLayoutResource(com.pridetia.britishradio.R.layout.radio_controls);
            controlButtons.setInflatedId(View.NO_ID);
            View inflatedView = controlButtons.inflate();
            if (inflatedView == null) {
                controlButtons.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.pridetia.britishradio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.pridetia.britishradio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.pridetia.britishradio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // playlistRecycler and layoutManager must exist before the playlist work below, because
        // refreshPlaylistAdapter uses both.
        playlistRecycler = (RecyclerView) findViewById(com.pridetia.britishradio.R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // Set once per instance.
        if (stationIndex == -1) {
            stationIndex = ThemeColors.getAccentColor(this);
        }

        // Here it only records that an info fetch was under way before recreation.
        boolean createPlaylist = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                createPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the visible title straight away rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three keep the refresh action and its progress after recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra counts only on a fresh start, so a rotation does not replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification never autoplays.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, this screen starts the work; otherwise a
        // running load or expansion will broadcast its playlist.
        if (!Radio93480_PlaylistManager.isLoading(this)) {
            // newly launched activity

            playlistExpandable = Playlist.isExpandable(this,
                    com.pridetia.britishradio.R.array.Radio93480_track_types,
                    com.pridetia.britishradio.R.array.Radio93480_track_files);

            // An expandable playlist is loaded from Radio93480_playlist.json, and
            // PlaylistManagerReceiver installs it when it arrives.
            if (playlistExpandable) {
                // put a refresh action on the bar
                needRefreshAction = true;

                boolean expand = true;
                if (showingTrackInfo
                        || createPlaylist) {
                    expand = false;
                }

                // A fresh start accepts data up to one day old (1000 x 60 x 60 x 24 = 86,400,000
                // ms); a recreation with a dialog shown or a fetch pending passes 0.
                long maxAgeMillis;
                if (expand) {
                    maxAgeMillis = 1000L * 60L * 60L * 24L; // 1 day
                } else {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // not expandable playlist, so just construct playlist here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A fixed playlist is built straight from the four resource arrays with the stored
                // shuffle mode and repeat OFF, and shown at once.
                expander.path = "Radio93480/radio_playlist_461289_504518_93480";

                int trackFiles = com.pridetia.britishradio.R.array.Radio93480_track_files;
                int trackTitles = com.pridetia.britishradio.R.array.Radio93480_track_titles;
                int trackDescriptions = com.pridetia.britishradio.R.array.Radio93480_track_descriptions;
                int trackTypes = com.pridetia.britishradio.R.array.Radio93480_track_types;

                Playlist.PlaylistExpander trackExpander = expander.withResources(this, trackFiles, trackTitles,
                        trackDescriptions, trackTypes);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                // Creates the adapter and may autoplay if the service is already bound.
                refreshPlaylistAdapter();
            }
        } else {
            // No saved state holds the expandable flags on a fresh instance, so they are
            // recomputed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.pridetia.britishradio.R.array.Radio93480_track_types,
                        com.pridetia.britishradio.R.array.Radio93480_track_files);
            }

            // Shows the refresh progress for an expansion still running.
            if (Radio93480_PlaylistManager.isExpanding(this)) {
                // put a refresh action on the bar
                updateRefreshMenu();
            }
        }

        // Volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad area; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(com.pridetia.britishradio.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passes -1 to use the toolbar theme's colour until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.pridetia.britishradio.R.layout.audio_track_info, null);
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not treated as showing after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.pridetia.britishradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh one; onPrepareDialog then starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds the menu from radio_list_options_menu, then removes items this screen does not offer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.pridetia.britishradio.R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(com.pridetia.britishradio.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.pridetia.britishradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without shareMenuVisible the share item is removed.
            menu.removeItem(com.pridetia.britishradio.R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable; progressPending replays a
        // progress start made before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.pridetia.britishradio.R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.pridetia.britishradio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(com.pridetia.britishradio.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * consumed marks items fully handled here; the rest go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            // While the service has a track, the text is listening_to with the now-playing text
            // (unless empty or no_track) followed by the uri of a remote item; otherwise the
            // playlist's current item; last, the station colour name.
            case com.pridetia.britishradio.R.id.share: {
                String trackText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(com.pridetia.britishradio.R.string.no_track))) {

                        trackText = getString(com.pridetia.britishradio.R.string.listening_to,
                                title);
                    }
                    // A remote current item appends its uri after a space, or alone when there was
                    // no title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.isRemote()) {

                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {

                    trackText = buildListeningText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(com.pridetia.britishradio.R.string.listening_to,
                            ThemeColors.getColorName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(shareIntent);

                consumed = true;
                break;
            }
            // Asks the service to stop without any playlist check.
            case com.pridetia.britishradio.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            // Always answers with the no_current_track toast.
            case com.pridetia.britishradio.R.id.goto_current_track:
                Toast.makeText(this, com.pridetia.britishradio.R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;

            // consumed stays false here, so the item is also offered to the superclass below.
            case com.pridetia.britishradio.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case com.pridetia.britishradio.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // Repeat changes are handled only with a playlist present.
            case com.pridetia.britishradio.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case com.pridetia.britishradio.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case com.pridetia.britishradio.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back once the new playlist arrives.
            case com.pridetia.britishradio.R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }

        // For items not handled here the superclass's answer is returned.
        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stores the list position, playback state and current track whenever the screen leaves
        // the foreground.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog: dialog 2 gets its texts, dialog 3 starts the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five fields follows the same rule: a non-empty value shows its
                // heading, divider line and text view, an empty or null one hides all three.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.title_text);
                        if (tv != null) {
                            // An empty title falls back to track_has_no_title.
                            String titleText = trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(com.pridetia.britishradio.R.string.track_has_no_title);
                            tv.setText(titleText);
                        }

                        View heading = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.artist_heading);
                        View line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(com.pridetia.britishradio.R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.album_heading);
                        line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(com.pridetia.britishradio.R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.year_heading);
                        line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(com.pridetia.britishradio.R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.shoutcast_heading);
                        line = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.shoutcast_line);
                        tv = (TextView) trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.description_heading);
                        line = trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.description_line);
                        tv = (TextView) trackInfoView
                                .findViewById(com.pridetia.britishradio.R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(com.pridetia.britishradio.R.id.scrollview);
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // A live stream with a new uri fetches its status page; one already reported bad
                // shows plain info; an asset is read through AssetInfoTask; any other file through
                // StreamInfoTask. Without trackInfoItem, for example restored without one, only a
                // toast follows.
                if (trackInfoItem != null) {

                    final AudioItem track = trackInfoItem;

                    if (track.type.isLiveStream()) {

                        // A uri equal to lastBadHtml is not fetched again.
                        if (isNewHtml(track.uri)) {
                            trackInfoItem = track;

                            StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this,
                                    track);

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;

                            task.execute(track.uri);
                        } else {
                            // ShoutcastInfo.empty() makes showTrackInfo leave out the listener
                            // summary.
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = track;

                        AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, track);

                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            String filename = track.uri;
                            // Assets are opened relative to the playlist's folder when it is set;
                            // for example folder "music" and uri "a.mp3" opens "music/a.mp3".
                            String path = (playlist != null) ? playlist.folder : null;
                            if (path != null
                                    && !"".equals(path)) {

                                filename = path + "/" + filename;
                            }

                            try {
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, track));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(track.uri);
                        }
                    }
                } else {
                    // NoTrackRunnable removes dialog 3 and shows a toast.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending index stored before the request picks the track; both pending fields are reset
     * after any result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Maps the request code to the RingtoneManager type, as
                    // setRingtoneAfterPermission does.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen with an expandable playlist, an EXPANDED status from the manager
     * triggers a new expansion and a SAVED status a reload accepting data up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L); // 1 day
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

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate treats its presence as a reason to load
        // with age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise no key is
        // written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(com.pridetia.britishradio.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate restore the title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start, before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skip starting the player service if it's already been started
        if (!serviceBound
                && !serviceStarting) {

            // Set before binding so a second onStart before the connection does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed; serviceConnection receives it.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // register receiver for local state messages from the audio service
        if (audioServiceReceiver == null) {
            // The five actions here are the ones AudioServiceReceiver checks.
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

        // Registered for the set-ringtone result actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The five manager actions handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is still bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio93480_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A running sync task is cancelled so it does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio service is unbound only when the bind completed; both flags are cleared so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;

        // Unregistering here means no broadcast reaches a stopped screen.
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

        // The loop restarts through updateNowPlayingUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (currentTimeView != null) {
            // Removes a pending progress tick from the time view.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached title and seek bar are dropped so they are looked up again after restart; a null
        // title view also makes updateNowPlayingUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTitleColor) {
        // -1 means no swatch colour; the controls still get their theme colour below.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            // The swatch colour goes behind the music controls.
            LinearLayout toolbarLayout = (LinearLayout) findViewById(com.pridetia.britishradio.R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies this screen's layout to the superclass.
     */
    @Override
    protected void setContentView() {
        setContentView(com.pridetia.britishradio.R.layout.audio_main);
    }

    /**
     * The window colour is left to the superclass.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This screen shows a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * applies the toolbar title color to the player controls; -1 uses the theme's default color
     */
    private void applyToolbarTheme(int swatchTitleColor) {
        // -1 resolves toolbar_theme and takes its primary colour; a resId of 0 keeps the previous
        // themeColor.
        if (swatchTitleColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, com.pridetia.britishradio.R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            themeColor = swatchTitleColor;
        }

        // The accent falls back to themeColor when toolbar_theme does not resolve.
        accentColor = themeColor;

        int resId = ThemeUtils.resolveAttr(this, com.pridetia.britishradio.R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), themeColor);
        }

        // SRC_IN replaces the icon colour with themeColor while keeping its shape.
        ImageView playImage = (ImageView) findViewById(com.pridetia.britishradio.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(com.pridetia.britishradio.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.pridetia.britishradio.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(com.pridetia.britishradio.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView) findViewById(com.pridetia.britishradio.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Parent screen class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.pridetia.britishradio.R.array.activity_000_classes);
    }

    /**
     * Passes this screen and the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * checks whether the app may write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; false only when the device reports no phone radio.
     */
    private boolean isNotPhone() {
        final TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == man || TelephonyManager.PHONE_TYPE_NONE != man.getPhoneType()) ? true : false;
    }

    // storage permission has to be granted first on API 23
    private void setRingtoneAfterPermission(int setTypeCode, int trackIndex) {
        // Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE (after a
        // rationale dialog when needed) and returns with the fields kept for
        // onRequestPermissionsResult, or, when access is already granted, sets the sound now and
        // clears them.
        permissionRequestCode = setTypeCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK asks for the permission; its cancel button and back
                // both clear the pending fields.
                String message = getString(com.pridetia.britishradio.R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The code is read when OK is pressed, so it is the type stored
                                // above unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio93480.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setTypeCode);
            }

            // The sound is set later, from onRequestPermissionsResult.
            return;
        }

        // Maps each request code to the matching RingtoneManager type.
        switch (setTypeCode) {
            case SET_RINGTONE: {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_SOUND: {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Cleared after the synchronous path so onActivityResult cannot resume it twice.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK sends the user to the write-settings screen and keeps the pending fields for
     * onActivityResult; the negative button, any other button and cancel clear them.
     */
    private void requestWriteSettingsPermission(int setTypeCode, int trackIndex) {
        permissionRequestCode = setTypeCode;
        pendingTrackIndex = trackIndex;

        String message = getString(com.pridetia.britishradio.R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));

                        // The result returns through onActivityResult with this code.
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);

                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen is handled here; all codes still go to the superclass
        // afterwards.
        switch (requestCode) {
            case REQUEST_SYSTEM_PERMISSION: {
                // user was sent to system settings to give us write permission
                if (canWriteSettings()) {
                    // we can set system settings now - go ahead and set with the saved track index
                    if (permissionRequestCode != -1
                            && pendingTrackIndex != -1) {
                        // Both fields must still be set, since a dismissed prompt resets them to
                        // -1; the call then goes on to the storage-permission step.
                        setRingtoneAfterPermission(permissionRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    // Permission still missing, so the pending change is dropped.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so one listener serves every control.
        if (v != null) {
            int id = v.getId();
            if (id == com.pridetia.britishradio.R.id.play) {

                // Play hands this playlist to the service and requests its current index, sent
                // unchanged; 0 is used only when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.pridetia.britishradio.R.id.pause) {
                // Pause and stop go to the service without any playlist check.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.pridetia.britishradio.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.pridetia.britishradio.R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.pridetia.britishradio.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.pridetia.britishradio.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and shows a toast
                // naming the new state.
                Playlist.ShuffleMode oldIndicatorState;
                Playlist.ShuffleMode currentListMode = getPlaylistMode();

                oldIndicatorState = currentListMode;
                if (oldIndicatorState == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.pridetia.britishradio.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.pridetia.britishradio.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.pridetia.britishradio.R.id.indicator_repeat) {
                // Cycles repeat modes OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a
                // playlist it starts from OFF.
                Playlist.RepeatMode oldIndicatorState;

                oldIndicatorState = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldIndicatorState) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.pridetia.britishradio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.pridetia.britishradio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.pridetia.britishradio.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whether playing, paused or
     * stopped; false if either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean rc = false;

        if (audioService != null
                && playlist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();
            rc = playlist.isSameAs(currentPlaylist);
        }

        return rc;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible or the list is empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            int firstPosition = index;
            // Uses the activity's own preferences file, separate from the one returned by
            // getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstPosition);

                    if (playlist != null) {
                        // The state name and current index are written only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack",
                                currentTrack);
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * updates play time, title and play/pause buttons from the audio service.
     */
    private void updateNowPlayingUi() {
        // Only acts when the service holds this playlist, so another playlist's progress never
        // shows here.
        if (audioService != null
                && isPlayingCurrentPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // A null title view means it was dropped in onStop or playTrack, so the title is
                // taken from the service again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows 0:00.
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()
                        && currentTimeView != null) {
                    // Starts the once-per-second progress loop, after removing a pending one so
                    // only one loop runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Shows pause while playing and play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // save it for configuration changes
        statusText = title;

        // Looked up once and reused until onStop or playTrack clears it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.pridetia.britishradio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * shows track info for a stream, with shoutcast details when available.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {

        // The in-flight markers are cleared at once, and the dialog work is posted to the handler
        // so it runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before showing the result.
                    removeDialog(3);

                    String shoutcast = "";
                    // Anything other than the shared empty info adds the song line and the
                    // listener summary.
                    if (info != null
                            && info != ShoutcastInfo.empty()) {

                        String newline = System.getProperty("line.separator");
                        // A song title makes the title two lines apart: for example station
                        // "Alpha" with song "Beta" shows "Alpha", a blank line, then "Beta".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title
                                    + newline
                                    + newline
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero status counts as online.
                        int statusId = info.status != 0 ? com.pridetia.britishradio.R.string.metadata_status_online
                                : com.pridetia.britishradio.R.string.metadata_status_offline;
                        String statusLine = getString(statusId);
                        String listenersLine = getString(
                                com.pridetia.britishradio.R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners));

                        String peakLine = getString(
                                com.pridetia.britishradio.R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));

                        String maxLine = getString(
                                com.pridetia.britishradio.R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));

                        String bitrateLine = getString(com.pridetia.britishradio.R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));

                        // Five lines joined with the platform line separator.
                        shoutcast = statusLine + newline
                                + listenersLine + newline
                                + peakLine + newline
                                + maxLine + newline
                                + bitrateLine;
                    } else {
                        // Without info only the item's title shows.
                        trackInfoTitle = track.title;
                    }
                    // Stream info has no artist, album or year, so those rows are hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Fresh info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * null never counts as new; any other value is new unless it equals lastBadHtml, so with
     * lastBadHtml null every non-null uri is new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * updates displayed progress timer.
     */
    private void setTimeText(String timeValues) {
        // Looked up lazily and reused; without the view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.pridetia.britishradio.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValues);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null
                && message.length() > 0) {
            // The toast is created with empty text once, then only its text changes.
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
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, then the device check; the file work itself is done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int setTypeCode) {
        // prevent file write errors
        final boolean mediaMounted;
        // Only MEDIA_MOUNTED counts; read-only and other states are refused with a toast naming
        // the sound type.
        final String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            mediaMounted = true;
        } else {
            mediaMounted = false;
        }
        if (!mediaMounted) {
            String typeName = getRingtoneTypeName(setTypeCode);
            String message = getString(
                    com.pridetia.britishradio.R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null and leads to the could_not_get_selected_item
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // A live stream has no file to use as a sound.
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(setTypeCode);
                    String message = getString(
                            com.pridetia.britishradio.R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs isNotPhone to be true; notification and alarm sounds skip that
                // check.
                if (isNotPhone()
                        || setTypeCode != RingtoneManager.TYPE_RINGTONE) {

                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", setTypeCode);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            com.pridetia.britishradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.pridetia.britishradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other code throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int setTypeCode) {
        int id;

        switch (setTypeCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = com.pridetia.britishradio.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = com.pridetia.britishradio.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = com.pridetia.britishradio.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + setTypeCode);
            }
        }
        return getString(id);
    }

    /**
     * The playlist index is moved first; the item is then fetched from the adapter, so an index
     * the adapter cannot supply plays nothing although the index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Package up player and track list info to send to audio service
        AudioItem currentTrack = null;
        AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
        if (adapter != null) {
            currentTrack = adapter.getItem(trackIndex);
        }

        // Without a bound audio service nothing is sent.
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The track index travels as an extra on the service's play action.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);

                // start service, then bind if not bound yet
                startService(intent);
                // Forces the next updateNowPlayingUi to rewrite the title from the service.
                trackTitleView = null;
                // Binding when not yet bound sets serviceStarting so onStart does not bind again;
                // when already bound the controls refresh straight away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Asks the manager to load Radio93480_playlist.json; maxAge is passed through in milliseconds,
     * and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        Intent i = new Intent("com.pridetia.britishradio.Radio93480.PlaylistManager.action.LOAD", null, this,
                Radio93480_PlaylistManager.class);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93480_playlist.json");
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.pridetia.britishradio.Radio93480.PlaylistManager.action.SAVE", null, this,
                Radio93480_PlaylistManager.class);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93480_playlist.json");

        // The playlist is stored as the manager's current one before the service starts, so that
        // is what gets saved.
        Radio93480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * For example, with no PLAYLIST_MODE stored and no playlist, the service's mode is used, and
     * with no service either, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode comes first; with none saved the fallbacks below run.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant.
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
     * Applies the mode to both this playlist and the service's playlist, stores its name under
     * PLAYLIST_MODE, and shows a toast only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        // The service's playlist may be a separate instance, so it is updated as well.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // getPrefs is the shared named file, so getPlaylistMode reads this value back first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first, then the local playlist, then the preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE in the same shared file as the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * hands a newly loaded playlist to the audio service, keeping its current track and player state
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before any playlist comparison below.
                Playlist.prepare();
                // A service playlist that does not match the field and is unrelated to the new one
                // is kept, and the method returns before handing over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // tracks in playlists match, so make sure that current track
                    // is set from the old playlist
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the new playlist is searched for that item, first as an item and
                    // then by uri. For example, a current item that moved from index 2 to 4 is
                    // found at 4.
                    if (trackIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);

                            // track may be marked cached now
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // inherit player state from old playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new playlist goes to the service whenever this point is reached, also when the
            // service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The first call creates the adapter with this instance as all three listeners; later calls
     * only swap the playlist.
     */
    private void refreshPlaylistAdapter() {
        if (playlistRecycler == null) {
            return;
        }
        if (playlistRecycler.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    com.pridetia.britishradio.R.layout.audio_list_row_radio93480);

            playlistRecycler.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaylistState, 0 when none was stored.
            int firstVisibleFromPrefs = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleFromPrefs);
        }

        // Autoplay is consumed only when both a playlist and a service exist, so it waits for
        // whichever of this call and onServiceConnected comes second.
        if (playlist != null && audioService != null) {
            // The launch track plays when the service is stopped, or paused on another playlist,
            // and is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isAudioStopped = audioService.isStopped();
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (isAudioStopped
                        || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so autoplay is left alone.
                if (!autoPlayPending) {
                    return;
                }

                boolean isAudioStopped = audioService.isStopped();
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (isAudioStopped
                        || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            }

            // Cleared whichever branch ran.
            autoPlayPending = false;
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred progress start.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Expands the refresh action view to show progress; without a menu item it sets
     * progressPending so onCreateOptionsMenu repeats this.
     */
    private void updateRefreshMenu() {
        boolean menuNotReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            menuNotReady = false;
        }

        progressPending = menuNotReady;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Type name reported by the analytics methods of the superclass.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Uses the same title string as the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.pridetia.britishradio.R.string.Radio93480_activity_title);
    }

    /**
     * A named preferences file, so the shuffle and repeat choices are shared with any screen
     * opening the same name, unlike listIndex and currentTrack in the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Builds the share text; every result is wrapped in listening_to, and a null track passes an
     * empty string to it.
     */
    private String buildListeningText(AudioItem track) {
        String itemTitle = "";

        // A track with a title uses it and its tags; a track without a title uses its uri, or
        // nothing when that is empty too.
        if (track != null) {
            String title = track.title;
            if (title != null
                    && title.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = false;
                if (artist != null
                        && artist.length() > 0) {
                    haveArtist = true;
                }

                boolean haveAlbum = false;
                if (album != null
                        && album.length() > 0) {
                    haveAlbum = true;
                }

                boolean haveYear = false;
                if (year != null
                        && year.length() > 0) {
                    haveYear = true;
                }

                // For example title "T", artist "A", year "Y" gives "T (A, Y)"; album "B" alone
                // gives "T (B)"; no tags leaves just "T".
                itemTitle = title;
                if (haveArtist
                        || haveAlbum
                        || haveYear) {

                    itemTitle = title + " (";
                    if (haveArtist) {
                        itemTitle = itemTitle + artist;

                        if (haveAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }

                        if (haveYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            itemTitle = itemTitle + album;

                            if (haveYear) {
                                itemTitle = itemTitle + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                itemTitle = itemTitle + year;
                            }
                        }
                    }
                    itemTitle = itemTitle + ")";
                }

                // A remote track adds a space and its uri.
                if (track.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null
                        && uri.length() > 0) {
                    itemTitle = track.uri;
                }
            }
        }

        // The listening_to format receives the built text as its argument.
        itemTitle = getString(com.pridetia.britishradio.R.string.listening_to, itemTitle);

        return itemTitle;
    }

    /** Receives a live stream's status page values (from Radio93480TrackInfoListener). */
    static final class StreamTrackInfoCallback implements StreamMetadataTask.Listener {
        /**
         * Screen and item are fixed at creation, so the result always refers to the item that was
         * asked for.
         */
        private final Radio93480 radio;
        private final AudioItem item;

        StreamTrackInfoCallback(Radio93480 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
            // A server without a status page is remembered so it is not asked again.
            if (badHtml != null) {
                // A null badHtml leaves the earlier value in place.
                radio.lastBadHtml = badHtml;
            }
            // showTrackInfo posts its UI work to the handler.
            radio.showTrackInfo(item, info);
        }
    }

    /** Shows the tags read from an asset or a remote file (from Radio93480TrackInfoCallback). */
    static final class AssetTrackInfoCallback implements TrackInfoTask.Listener {
        /**
         * Screen and item are fixed at creation.
         */
        private final Radio93480 radio;
        private final AudioItem item;

        AssetTrackInfoCallback(Radio93480 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem track) {
            // Clears the fetch markers and closes dialog 3 before filling the info fields.
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
            // Title and description come from the playlist item, and only artist, album and year
            // from the tags read.
            radio.trackInfoTitle = item.title;
            // A null result, for example when no tags could be read, leaves those three rows
            // hidden.
            if (track != null) {
                radio.trackInfoArtist = track.artist;
                radio.trackInfoAlbum = track.album;
                radio.trackInfoYear = track.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Non-stream items have no listener summary.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own title and description when its asset cannot be opened (from Radio93480TrackInfoFallback). */
    static final class AssetErrorRunnable implements Runnable {
        /**
         * Runs through the handler after the asset failed to open.
         */
        private final Radio93480 radio;
        private final AudioItem item;

        AssetErrorRunnable(Radio93480 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run() {
            // The shared empty info makes showTrackInfo show only the item's title and
            // description.
            radio.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /** Closes dialog 3 and says that no track info could be had (from Radio93480ErrorRunnable). */
    static final class NoTrackRunnable implements Runnable {
        /**
         * Runs through the handler when dialog 3 was prepared without an item.
         */
        private final Radio93480 radio;

        NoTrackRunnable(Radio93480 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            // The format gets an empty string as its argument.
            Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
        }
    }
}
