/*
 * Shows one radio playlist in a list and controls playback through a bound AudioService, with a
 * bound AudioCacheService tracking downloaded copies of tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * the screen only listens while it is visible. The playlist is either built at once from resource
 * arrays or loaded or expanded by Radio93355_PlaylistManager, whose broadcasts hand the result
 * back through a static getter; each new playlist is pushed to the service when that service is
 * not playing some other list. Buttons, the options menu and row context menus become intents to
 * the services, and their STATE_CHANGED, POSITION_CHANGED and text broadcasts drive the title,
 * time label, seek bar and play/pause buttons. Track info is fetched by background tasks behind a
 * progress dialog, and setting a ringtone passes through a write-settings and storage permission
 * flow held in two pending fields.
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
 * Implements the click listener for the control buttons, and the item-click and context-menu
 * callbacks that AudioListAdapter raises for list rows.
 */
public class Radio93355 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature can be
     * reached from this activity.
     */
    private static ParentChecker featureChecker;
    static {
        enabled = true;
        featureChecker = new ParentChecker();
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started. Every branch
     * runs only when the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Without this check, a different playlist playing elsewhere would overwrite this
            // screen's title, time label and buttons.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                final int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send the enum's exact name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting, so the title is refreshed from the service, the
                    // pause button is shown, any paused blinking stops with the label left
                    // visible, and progress restarts from 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // syncPlayerState restarts the once-a-second progress loop and updates the
                        // title and time from the service's current position.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time label until a later state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows draw their playing and paused state from the playlist, so every state
                // change redraws the whole list. recyclerView is set in onCreate, before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time label both show the position carried in the broadcast;
                // when the seek bar is absent, only the label changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. When the service is stopped,
                // any other text is replaced by an empty title unless the label already shows the
                // no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Radio93355_PlaylistManager: adopts loaded or expanded playlists, falls
     * back to expansion when loading fails, and stops the refresh spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and holds
                // either no playlist or one that isSameAs the old local playlist, so it may take
                // the new one.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF for each adopted playlist, while shuffle comes from
                // saved preferences through getShuffleMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the playlist through a static holder, not through the
                // intent; null means nothing is adopted and the screen keeps its current list.
                final Playlist newPlaylist = Radio93355_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist is reassigned, because it matches
                    // the service's playlist against this field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved back through the manager; the expanded
                    // branch below skips this because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        // Hands the playlist to the service even in the case where
                        // syncServicePlaylist returned without doing so.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // After a reload while paused, the blinker starts again, because the Paused
                    // broadcast came before this playlist object existed.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the bundled resource
                // arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without saving and without
                // restarting the blinker; the refresh spinner is hidden even when no playlist came
                // back.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio93355_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. A broadcast
                    // without the extra is ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;
                        // Only an expansion error needs handling here, to stop the refresh spinner
                        // that expandPlaylist started; load and save errors leave the screen as it
                        // is.
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result broadcasts; neither result changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the first bind completes, so
     * each use checks it first.
     */
    private AudioService audioService;
    private CacheSession cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and onStop's unbind or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask metadataLoadTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown on screen. It can be replaced by manager broadcasts, or by the service's own
     * playlist object in onServiceConnected when both are the same list.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a rapid series of shuffle and repeat changes replaces the message
     * instead of queuing several.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * onStart binds the player service only when neither flag is set. serviceBinding marks a bind
     * request in flight, and onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries appear in onCreateContextMenu and which
     * actions onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the row context-menu share entry; showShareAction decides whether the
     * toolbar keeps its share button.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where
     * showTrackInfo and the dialog error paths touch dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Track info dialog state. onSaveInstanceState saves it and onCreate restores it, so an open
     * info dialog keeps its text and scroll position across recreation.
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
     * Display rotation read in onCreate, with -1 until then.
     */
    private int rotation = -1;

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from ThemeColors, and
     * the share fallback text names it.
     */
    int accentColor = -1;

    /**
     * Views are looked up lazily and cached. onStop sets seekBar and trackTitleView to null so
     * that the lookups run again on return.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is compared
     * with the no-track string and saved across recreation.
     */
    private String statusText;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                // The label is shown or hidden first, and then the flag flips: from false, the
                // first tick hides the label and the next tick shows it again.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 when there is none;
     * cleared after its one autoplay attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to play once
     * a playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean wasRetained;
    /**
     * Whether the playlist comes from the manager service rather than being built in onCreate. It
     * decides saving in onStop and reloading in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * refreshMenuItem exists only while the options menu holds the refresh item. refreshSpinning
     * records a spin request made before the menu existed, and needRefreshAction decides whether
     * the menu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Connects to AudioService. It matches up the local and service playlists and then runs any
     * pending autoplay, which can only happen once the service is available.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, and
            // this gets the service from it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons up to date with whatever the service is already
            // doing before the playlist is reconciled.
            syncPlayerState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty copy of the same list, the activity adopts
            // the service's object, so both share one current index and playback state. If the
            // service holds nothing, it takes ours. A different non-empty list in the service is
            // left playing untouched.
            if (playlist != null && audioService != null) {
                final Playlist dynamicPlaylist = audioService.getPlaylist();
                if (dynamicPlaylist != null && dynamicPlaylist.size() != 0) {
                    if (playlist.isSameAs(dynamicPlaylist)) {
                        playlist = dynamicPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(dynamicPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index takes priority over the plain first-launch
                // autoplay. Both flags are cleared, so autoplay happens once only. Autoplay does
                // not interrupt playback: it starts only when the service is stopped, or paused
                // on a different playlist.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Only the flag is cleared; audioService keeps pointing at the old instance until
        // onDestroy or a new connection replaces it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService on every onStart and points it at its data file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete on each connection, so the merge always runs
            // after a file has been selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93355_cache.dat");
        }
        public final void onServiceDisconnected(ComponentName name) {
            // The cache session is dropped with the connection; audioCacheService is not cleared
            // here.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Background pass that brings the cache service's per-item records into line with the files on
     * disk and with what the audio service is playing. Its result tells onPostExecute whether the
     * list needs a redraw.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's fields from the worker
         * thread.
         */
        Radio93355 activity;
        protected final Object doInBackground(final Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // Both settings are read once per run, so a change made during a run applies
                    // only to the next one.
                    final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // When the service plays another list, an empty AudioItem is used as the
                        // current item, so the selected-item test compares each row against an
                        // empty item.
                        final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        final int listSize = activity.playlist.size();
                        // The loop checks isCancelled on each item, so a cancel from onStop ends
                        // the pass between items.
                        for (int i = 0; i < listSize && !isCancelled(); i++) {
                            final AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String uri = item.uri;
                                final boolean isSelectedItem = item.isSameAs(currentItem);
                                // Only items that the cache service already knows are reconciled;
                                // the play status below is applied to the selected item whether or
                                // not it is known.
                                if (activity.audioCacheService.hasItem(uri)) {
                                    final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    // A flagged item loses its cached flag when caching is turned
                                    // off or the file at its cache path is gone.
                                    if (cacheItem.cached) {
                                        if (!cacheEnabled || !isCachedFile(activity, uri)) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            dataChanged = true;
                                        }
                                    }
                                    else {
                                        // A DOWNLOADED item that is not flagged becomes flagged
                                        // when its file exists and caching is on; otherwise it is
                                        // reset to NONE. Either way the row changes, so
                                        // dataChanged is set.
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (cacheEnabled && isCachedFile(activity, uri)) {
                                                activity.audioCacheService.setItemFlag(uri, true);
                                            }
                                            else {
                                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            dataChanged = true;
                                        }
                                    }
                                    // The state comes from the CacheItem fetched above, before any
                                    // setItemStatus call made in this iteration.
                                    final CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, queued items start downloading unless
                                    // they cannot be downloaded or are live streams.
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isSelectedItem) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                                // The selected item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves the status as it is.
                                if (samePlaylist && isSelectedItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        dataChanged = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound audio service, only the cached flags are reconciled;
                        // play statuses are not touched.
                        final int listSize = activity.playlist.size();
                        for (int i = 0; i < listSize && !isCancelled(); i++) {
                            final AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String uri = item.uri;
                                if (activity.audioCacheService.hasItem(uri)) {
                                    final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        if (!cacheEnabled || !isCachedFile(activity, uri)) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            dataChanged = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && isCachedFile(activity, uri)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask here is raw, so the flag is boxed into an Object and unboxed in
            // onPostExecute.
            return new Boolean(dataChanged);
        }
        protected final void onPostExecute(final Object result) {
            final boolean dataChanged = (boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        protected final void onCancelled() {}
    }

    /**
     * Builds the share text for a track as "title (artist, album, year)", listing only the parts
     * present, then adds the URI for remote tracks. For example, title "Intro", artist "Band" and
     * album "Live" give "Intro (Band, Live)". Without a title, the URI alone is used; with
     * neither, or with a null track, the listening_to string gets an empty argument.
     */
    private String buildListeningText(AudioItem selectedTrack) {
        String trackText = "";
        if (selectedTrack != null) {
            String title = selectedTrack.title;
            if (title != null && title.length() > 0) {
                final String artist = selectedTrack.artist;
                final String album = selectedTrack.album;
                final String year = selectedTrack.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                // Remote tracks add their URI after a space, so the shared text links to the
                // stream.
                if (selectedTrack.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedTrack.uri;
                }
                trackText = title;
            }
            else {
                final String uri = selectedTrack.uri;
                if (uri != null && uri.length() > 0)
                    trackText = selectedTrack.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Applies a repeat mode to the service and the local playlist and saves it under REPEAT_MODE;
     * a non-empty announcement is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, and its boolean result is not
                // checked.
                prefsEditor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }
    /**
     * Returns the saved shuffle mode, else the local playlist's, else the service's, else SEQUENTIAL.
     */
    protected Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws if the saved string is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Sets shuffle on the local playlist and on the service's playlist object separately, since
     * the two may be distinct objects, and saves it under PLAYLIST_MODE, the key getShuffleMode
     * reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Hands newPlaylist to the service. When the service is already playing the same list, the
     * current track and playback state are carried over. Nothing happens without a bound service
     * or a non-null list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist dynamicPlaylist = audioService.getPlaylist();
            if (dynamicPlaylist != null) {
                Playlist.prepare();
                // Compared against the playlist field, which both callers have already set to
                // newPlaylist. A match skips index recovery and only copies the playback state.
                if (!dynamicPlaylist.matches(playlist)) {
                    // A service list that is neither a match nor the same list belongs to other
                    // playback, so the method returns and leaves the service alone.
                    if (!dynamicPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = dynamicPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, a current track moved from position 4 to
                    // position 2 is found at 2.
                    if (currentIndex == -1 || !AudioItem.areSame(dynamicPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position, and runs pending
     * autoplay when the service is already bound; otherwise onServiceConnected runs it later.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as the adapter's context, item-click listener
            // and context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93355));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, written by
        // savePlaybackState, not from the audio preferences file.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Like onServiceConnected, this autoplays only when the service is stopped, or
                // paused on another list, so current playback is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With neither autoplay request pending, the method returns before the reset
                // below, which changes nothing in that case.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the saved shuffle and repeat modes, separate from the
     * activity-private file that getPreferences returns.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as for an empty list, and that is stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * True whenever the service holds a list that isSameAs ours, whatever its playback state,
     * including paused and stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23, changing system sounds needs the user's WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports; earlier versions grant it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * it leaves refreshSpinning set so that onCreateOptionsMenu applies it later.
     */
    private void updateRefreshMenu() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            refreshSpinning = true;
        }
    }
    /**
     * Collapses the refresh action view and clears any pending spin request.
     */
    private void hideRefreshMenu() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // is ignored.
        if (position < 0)
            return;
        playTrack(position);
        String event = getAnalyticsEventName();
        String name = getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. The ringtone entry also needs telephony, and invalid
     * positions get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = null;
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio93355_activity_title); }

    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared featureChecker whether the "material" feature can be reached from this
        // activity.
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 returns from the system write-settings screen. If the grant now holds, the saved
     * ringtone request resumes through the storage-permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        requestSetAudioPermission(pendingRequestCode, pendingPermissionCode);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen; null or empty text shows
     * nothing.
     */
    private void showToast(String toastText) {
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

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share action to the toolbar or removes it, and keeps the refresh item only for
     * expandable playlists, applying any spin request made before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Handles toolbar actions. The shuffle entries do not set actionHandled, so after changing the
     * mode they also pass the item to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean actionHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries act only when a playlist exists; otherwise the superclass
                // gets the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, then rebuilds the list from resources
                // through the manager and starts the spinner.
                savePlaybackState();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String name = getActivityTitleForAnalytics();
                actionHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionHandled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text prefers the service's now-playing text, skipping the no-track
                // string, plus the URI for remote tracks; failing that, it uses the local
                // playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                String text = shareText;
                // With nothing to share, the text names the accent colour through ThemeColors.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                actionHandled = true;
                break;
            }
        }
        if (!actionHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Both buttons use the same listener, which tells OK from Cancel by the which argument; a
     * dismissal by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Remember a ringtone request (1 ringtone, 2 notification, 3 alarm) and its row across the
     * dialog and the system permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Runs a ringtone request once storage write permission is held; otherwise it asks for the
     * permission, showing an explanation first when Android advises one.
     */
    private void requestSetAudioPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code, so onRequestPermissionsResult can
                                // tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Radio93355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                // Both asking paths return before the reset below, so the pending values survive
                // until the permission result or a cancel arrives.
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        else {
            // With the permission already granted, the request code picks the RingtoneManager type
            // directly.
            switch (requestCode) {
                case 1: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the request when the user comes back.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSysSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSysSettingsIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(writeSysSettingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The row position comes from pendingPermissionCode, because the system result carries only
     * the request code. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it can still be
     * saved and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    /**
     * Static with an explicit activity because CacheRefreshTask calls it from its worker thread.
     * It is true only when the cache service is bound, the name is non-empty, and the file exists
     * at the service's path for it.
     */
    private static boolean isCachedFile(Radio93355 activity, final String filename) {
        return activity.audioCacheService != null && filename != null &&
                filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Makes trackIndex current, gives the playlist to the service, and sends a play intent with
     * that index; nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached view makes the next syncPlayerState set the title again from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, so the service is created if needed
                // and onServiceConnected syncs the screen.
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }
    /**
     * Copies the service's title, position and play state to the screen, but only when the service
     * holds this playlist.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the view is not cached yet, for example after
                    // onStop or playTrack cleared it; otherwise the broadcasts keep it current.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none, and it is shown as 0:00.
                String timeText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // This starts the once-a-second progress loop. A runner already posted is
                        // removed first, so only one runs.
                        timeCurrentView.removeCallbacks(progressRunner);
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Update play/pause button states
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }
    /**
     * A true argument is turned to false when the service is playing another list, so this screen
     * shows play rather than pause; a false argument is never turned to true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the seek bar and time label from the service once a second. It posts itself again
     * only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressRunner = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    }
                    else {
                        // A position of -1 still goes to setProgress, which clamps it to the bar's
                        // lower bound, while the label shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Turns control button clicks into service intents, or into local playlist moves when the
     * service is not on this list.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives this playlist to the service first, then starts the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {
                // When another list is playing, or none, prev and next only move the local current
                // index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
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
                return;
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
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
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, and
                // announces the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode and cycles OFF, ONE_TRACK,
                // ALL_TRACKS.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * Decodes context-menu choices: the item id is the row position and the group id picks the
     * action. Ids -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the row's item as pendingTrack and shows progress dialog 3, whose
        // onPrepareDialog starts the metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrack = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type asks for write-settings access first when it is missing; otherwise
            // it goes straight to the storage-permission step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSetAudioPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetAudioPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetAudioPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildListeningText(selectedItem);
                            // When the built text is empty, the share names the accent colour, as
                            // in the toolbar share.
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor)) : shareText;
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Download-and-play: the play intent is wrapped in a PendingIntent that the cache
            // service fires when the download is done. Live streams and items that cannot be
            // downloaded are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and reuse the same extras.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93355_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        // Passes the manager a load intent for the saved playlist file, so the
                        // playlist can be loaded again when the autoplay intent fires.
                        Intent loadIntent = Radio93355_PlaylistManager.createLoadIntent(this, "Radio93355_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            // Without a bound cache service, the download goes as a
                            // started-service intent that carries the same autoplay PendingIntent.
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download only: the bound service is used when present, else a DOWNLOAD
                        // intent with autoplay off is sent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row, then break to the shared return below rather than
            // returning inside the switch.
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16: {
                // Pause and stop apply only when the row is the current track of the list the
                // service holds; otherwise nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting the current track also stops playback before its saved progress is
                    // set to 0. Any other row only has its progress reset, which needs the cache
                    // service. The list is redrawn when either happens.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete uses the bound cache service when present, otherwise a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        String event = getAnalyticsEventName();
        String name = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Saves the track info dialog state, the pending info request and the refresh flags, so
     * onCreate can restore the screen after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the control bar and list, restores saved state, works out autoplay, and either asks
     * the manager for the playlist or builds it from resources at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93355_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking an id from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so fixed size lets adapter updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any service state arrives, so the screen does not flash
            // empty on rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not play the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, no new request is started; only the
        // flags are set, and the spinner shows if expanding.
        if (!Radio93355_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93355_track_types, R.array.Radio93355_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean trackInfoActive = showingTrackInfo || gettingTrackInfo;
                // The age limit is 0 while a track info dialog is showing or being fetched,
                // otherwise one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAge = trackInfoActive ? 0 : 1000*60*60*24;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that cannot be expanded is built right here from the resource arrays,
                // without the manager service.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93355/radio_playlist_461289_504518_93355";
                final Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio93355_track_files, R.array.Radio93355_track_titles, R.array.Radio93355_track_descriptions, R.array.Radio93355_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93355_track_types, R.array.Radio93355_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93355_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Sets the control text and icon colours. A value of -1 means the toolbar theme's primary
     * colour, and if that theme attribute is missing, textColor keeps its previous value. SRC_IN
     * tints only the icons' non-transparent pixels.
     */
    private void applyThemeColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = toolbarTextColor;
            }
        }
        else {
            textColor = toolbarTextColor;
        }

        // The alternate colour starts as the text colour and becomes the theme's accent when a
        // toolbar theme is present.
        textColorAlt = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }

        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, mode);

        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, mode);

        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(textColor);

        final TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null)
            currentTextView.setTextColor(textColor);

        final ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, mode);
    }

    /**
     * -1 means no background swatch, in which case only the text colours are reapplied.
     */
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    /**
     * True for a URI that is not the last one whose stream metadata came back empty, which avoids
     * fetching it again; null is false.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than the limit; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93355.PlaylistManager.action.LOAD", null, this, Radio93355_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93355_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93355.PlaylistManager.action.SAVE", null, this, Radio93355_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93355_playlist.json");
        // The playlist goes to the manager through its static holder before the intent starts, so
        // the service finds it when it runs.
        Radio93355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93355_PlaylistManager.class);

        // Seeds the manager with a playlist built without track arrays; the resource ids in the
        // intent let the manager fill in the tracks and save the result.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93355/radio_playlist_461289_504518_93355";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93355_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93355_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93355_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93355_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93355_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93355_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenu();
    }

    /**
     * The track whose info is being fetched; it is set while progress dialog 3 is pending and
     * saved across recreation so the fetch can restart.
     */
    AudioItem pendingTrack;
    TrackInfoTask metadataTask;
    /**
     * Volatile because the stream metadata callback writes it while the main thread reads it in
     * isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Starts SetRingtoneService for a row after checking that storage is mounted, the row exists,
     * the track is not a live stream, and, for a ringtone, that the device has telephony. Each
     * failure shows a toast instead.
     */
    private void setRingtoneOfType(final int position, final int type) {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Called from task callbacks, so it clears the task state at once and does the dialog work
     * through the main-thread handler. A non-empty Shoutcast song title is added below the track
     * title after two line separators.
     */
    private void showTrackInfo(final AudioItem track, final AudioItem tags, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutTags;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
                        String onlineText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutTags = onlineText + separator;
                        shoutTags += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutTags += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutTags += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutTags += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        shoutTags = "";
                    }
                    trackInfoShoutcast = shoutTags;
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info box and dialog 3 is the progress box whose cancel stops the
     * fetch. removeDialog is used elsewhere so dialog 3 is built again each time.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after the next recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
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
    /**
     * For dialog 2, fills the info view from the trackInfo fields and hides the heading, rule and
     * text of each empty section. For dialog 3, starts the fetch for pendingTrack.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    // Live streams fetch Shoutcast metadata unless this URI failed last time, in
                    // which case the dialog shows without it. lastBadHtml records the outcome.
                    if (track.type.isLiveStream()) {
                        final String uri = track.uri;
                        if (isNewHtml(uri)) {
                            pendingTrack = track;
                            StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                public final void onMetadataLoaded(ShoutcastInfo info, String streamURI) {
                                    if (info != null && info != ShoutcastInfo.empty()) {
                                        lastBadHtml = null;
                                    }
                                    else {
                                        lastBadHtml = streamURI;
                                    }
                                    showTrackInfo(track, null, info);
                                }
                            });
                            metadataTask = task;
                            task.execute(new String[]{ uri });
                        }
                        else {
                            showTrackInfo(track, null, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        TrackInfoTask.Listener shoutcastReceiver = new TrackInfoTask.Listener() {
                            public final void onTrackInfoLoaded(AudioItem details) {
                                showTrackInfo(track, details, ShoutcastInfo.empty());
                            }
                        };
                        // Assets are opened through the AssetManager, under the playlist folder
                        // when one is set: folder "music" and URI "a.mp3" give "music/a.mp3".
                        // openFd throws IOException for a missing or compressed asset, which ends
                        // with a toast.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(shoutcastReceiver);
                            metadataTask = assetTask;
                            try {
                                String uri = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio93355.this, getString(R.string.error_could_not_open_audio_file, track.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(shoutcastReceiver);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // With no track to look up, the progress dialog is removed and an error is
                    // shown, both posted so they run after the dialog has finished showing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Radio93355.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the flag again.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata fetch so its callback no longer refers to a destroyed activity;
     * unbinding already happened in onStop.
     */
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Saving the scroll position here means it is kept even if the process is killed after the
        // activity leaves the screen.
        savePlaybackState();
        wasRetained = false;
    }

    /**
     * On return, a playlist the manager has only expanded is expanded again, and a saved one is
     * reloaded if it is under one day old.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service when no bind is in place or pending, binds the cache service on
     * each start, registers the three receivers, and syncs the screen with any service that is
     * still known.
     */
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache bind is paired with the unconditional unbind in onStop, so the two must stay
        // balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");

            // With CATEGORY_DEFAULT added, the filters also accept broadcasts that carry that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93355.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService can still be set from an earlier bind, since onStop does not clear it, so
        // the screen is synced before the new connection arrives.
        syncPlayerState();
    }
    /**
     * Saves the playlist unless the manager is busy, stops the metadata task, unbinds both
     * services and unregisters the receivers. Setting the receiver fields to null lets onStart
     * create and register them again.
     */
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since those requests already
        // write the file.
        if (playlistExpandable && !Radio93355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing these views makes the next lookups, and the title refresh in syncPlayerState,
        // run again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }
}
