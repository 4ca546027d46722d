/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending play, pause, stop, previous and next intents to a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of these
 * steps; when the player service connects, its playlist and this screen's are merged before any
 * pending auto-play runs. Service broadcasts update the title, elapsed time, seek bar, play/pause
 * buttons and a blinking paused timer, but only while the service holds this same playlist.
 * Playlist load and expand results come back as broadcasts from the playlist manager service, and
 * each row's context menu offers track info, sharing and setting a ringtone, notification or alarm
 * sound behind write-settings and storage permission checks.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshPlaylistList passes this activity to AudioListAdapter for all
 * three roles.
 */
public class Radio93396 extends AndromoActivity 
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it with the accent colour, and the share fallback
     * text uses ThemeColors.getColorName on it.
     */
    int themeColor = -1;
    /**
     * Replaced on every onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Each receiver is non-null only between onStart and onStop, so the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Radio93396.CacheSyncTask cacheSyncTask;
    /**
     * serviceBound follows the live connection. serviceBinding is set once bindService has been
     * issued and is cleared only in onStop after an unbind, so onStart skips a second bind while
     * one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Track whose info the progress dialog is fetching; it is saved as GettingTrackInfo so a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isUrlChanged: a live stream whose URL equals this value skips the metadata
     * query. volatile makes a write from one thread visible to the others.
     */
    volatile String lastBadUrl;
    /**
     * Visibility that the next blink tick will apply to the time view.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Set when the refresh action should be expanded before the options menu exists;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    private CacheSession loaderTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True when the track list is expanded and saved through the playlist manager rather than
     * built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean configChanging;
    /**
     * Contents of track info dialog 2. They are kept in fields so onSaveInstanceState can store
     * them and onPrepareDialog can redraw the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean firstRun = true;
    private int rotation = -1;
    /**
     * autoPlayPending asks for track 0 and autoPlayTrack (-1 for none) for a given row. Whichever
     * of refreshPlaylistList and onServiceConnected runs first with both a playlist and a service
     * uses the request and clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Menu item that showRefreshItem and hideRefreshItem expand and collapse; null while the menu
     * has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * -1 means nothing is pending. The request type (1 to 3) and row index wait here across the
     * write-settings screen and the permission dialog.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used both as request codes for requestPermissions and as the type passed to
     * requestStoragePermissionAndSet; onRequestPermissionsResult maps each one back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The null checks below allow audioService to be null after this lookup.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are merged, so it updates the controls only if the service
            // already holds this screen's playlist.
            refreshPlayerState();
            
            if (audioService != null) {
                // A track paused on this list restarts the blink that onStop stopped.
                if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list with
                // auto-play turned off, so nothing starts just because of the connection.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or is paused on another
                // playlist. Example: paused on this list gives samePlaylist true and isStopped
                // false, so canStart is false and playback is left alone.
                final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit AutoPlayTrack index takes priority over the default track 0. Either
                // request is used once and cleared even when canStart is false.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        Radio93396.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart)
                        Radio93396.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Each connection selects audio_cache.dat and then calls mergeAndDelete with this
            // activity's own cache file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93396_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // loaderTask is tied to the cache connection, so it is dropped with it.
            loaderTask = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends
     * after a pause or stop. It posts on the seek bar when one is cached, otherwise on the time
     * view; refreshPlayerState and onStop remove it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Callers that stop the timer set
     * the view back to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runs in the background and checks each playlist item's cache record against the files on
     * disk and against the player's current item. It returns whether any record changed, and the
     * loops stop early once the task is cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93396 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;

            // Nothing is checked unless both a playlist and a bound cache service exist.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() takes the place of
                    // the current item, so no row matches it through isSameAs.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            boolean hasItem = activity.audioCacheService.hasItem(uri);

                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(enabled && activity.isCacheFileAvailable(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // A finished download gets the cached flag if caching is on
                                    // and its file is present; otherwise its state goes back to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enabled && activity.isCacheFileAvailable(uri))
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the auto-download
                                // setting is on, and only if they are downloadable and not live
                                // streams.
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current row's state is taken from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the row's state unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached flag is reconciled and playback
                    // states are left as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hasItem = activity.audioCacheService.hasItem(uri);

                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An intact cached file needs no change, so the loop moves on
                                    // without marking a change.
                                    if (enabled && activity.isCacheFileAvailable(uri))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Uncached records that are not DOWNLOADED are skipped without
                                    // change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (enabled && activity.isCacheFileAvailable(uri))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean result tells onPostExecute whether the list needs a redraw.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies AudioService broadcasts onto the controls. Every broadcast is dropped unless the
     * service holds this screen's playlist, so a service busy with another list leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant, because valueOf
                // throws for any other string.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and the service's now-playing text,
                    // resets the time to 0:00 and stops the blink.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Playing re-reads position and title from the service, which restarts the
                    // one-second progress loop, and keeps the time view steady.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no-track text, which
                        // stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are redrawn after every state change so each one can show the new playback
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track, which
                // matches the clearing done for the Stopped state.
                if (npText == null || npText.length() == 0)
                    npText = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    		&& statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        npText = "";
                }
                setTrackTitle(npText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a broadcast without a
                // message changes nothing.
                final String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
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
     * Applies results from the playlist manager service. Loaded and expanded playlists replace
     * this screen's list, a missing saved list triggers an expand, and an expand error collapses
     * the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: it is true when the service has no
                // list or holds the one this screen had, so the service should follow the new
                // list.
                boolean rebindService = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // Delivered lists always start with repeat off, and shuffle comes from
                // getPlaylistMode, so the saved preference wins.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio93396_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the list is shown and saved.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    // Sends the loaded list back to the manager service under
                    // Radio93396_playlist.json.
                    savePlaylist();

                    if (rebindService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean rebindService = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio93396_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    if (rebindService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh action is collapsed whether or not an expanded list arrived.
                hideRefreshItem();
            } else if ("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expanding
                    // error changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when there is no service or no new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a list simply receives the new one, with no index mapping and no
            // state copy.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At both call sites the playlist field already holds newPlaylist, so this
                // compares the service's list with the new one. When they match, the index search
                // is skipped; when they differ and isSameAs also fails, the service is on another
                // list and keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an object and then by URI. Example: the service is on
                    // index 4 and the new list has that URI at index 2, so index 2 becomes
                    // current.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            serviceIndex = -1;
                    }
                    // Only a valid index is applied; an item that was not found leaves the new
                    // list's own index in place.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes on the service's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title for instance state and for the no-track checks; the view
        // is looked up lazily because onStop clears it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        // Looked up lazily; a layout without a time view makes this a no-op.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause instead of play only when the caller says playing and the service holds this
        // list; otherwise play is shown. Buttons missing from the layout are skipped.
        boolean showPlayingStatus = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayingStatus)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlayingStatus)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String text) {
        // Null or empty messages are ignored. One Toast is reused and shown again with the new
        // text.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI for
     * remote items and wraps the result in the listening_to string. Example: title Song, artist A,
     * no album and year 1999 gives Song (A, 1999). An item with no title uses its URI alone, and a
     * null item gives an empty insert.
     */
    private String buildListeningText(AudioItem item) {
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
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // Remote items get a space and their URI after the title; local items show the
                // title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String analyticsEventName() {
        // Example: gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, together with the
     * playlist's playback state name and current index, in this activity's private preferences.
     * refreshPlaylistList scrolls back to listIndex, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists with isSameAs only, so it is also true while the service is paused or
        // stopped on this list.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            return true;
        return false;
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so this reports true.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony counts as available when the TelephonyManager is missing or its phone type is
        // anything other than NONE; only a device that reports PHONE_TYPE_NONE counts as lacking
        // it.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if the grant was given and a request is pending,
        // the storage-permission step continues with the same type and row; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = resetSaveType();
                pendingTrackIndex = resetRingtoneType();
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always hands this screen's list to the service first, then asks for the list's
            // current index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this list; otherwise only
                // the list's selection moves and the rows are redrawn, without playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click that could not be mapped to a row, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a group id for the action (6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
        // switches on.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneAllowed && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93396_activity_title);

        // The control bar is a ViewStub filled with radio_controls; NO_ID lets the inflated layout
        // keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached and get this activity as their
        // listener; a layout that lacks one is tolerated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because it is used at once without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeColors.getAccentColor(this);

        boolean wasGettingTrackInfo = false;

        // Restores the track info dialog contents, the title and the refresh flags. A saved
        // pendingTrackInfo means a fetch was under way, which also counts as getting track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasGettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfo != null)
                wasGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // request it again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default auto-play of track 0 is also only for a fresh start, and not when the screen is
        // opened from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // fixed list is built from the resource arrays right here. When the manager is busy, its
        // result arrives later through PlaylistManagerReceiver.
        if (!Radio93396_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93396_track_types, R.array.Radio93396_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is one day (1000 x 60 x 60 x 24 = 86,400,000 ms), or 0 when track
                // info was showing or being fetched.
                long maxAge = (showingTrackInfo || wasGettingTrackInfo) ? 0 : (1000 * 60 * 60 * 24);

                loadPlaylist(maxAge);
            } else {
                // Builds the fixed list from the files, titles, descriptions and types arrays,
                // with repeat off and the saved shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93396/radio_playlist_461289_504518_93396";
                expander = expander.withResources(this, R.array.Radio93396_track_files, R.array.Radio93396_track_titles, R.array.Radio93396_track_descriptions, R.array.Radio93396_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistList();
            }
        } else {
            // On recreation the flags came from the saved state; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93396_track_types, R.array.Radio93396_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already in progress shows the refresh action at once, or once the menu is
            // created.
            if (Radio93396_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private void requestStoragePermissionAndSet(int type, int index) {
        // Second step of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted, then
        // calls setRingtoneFromPlaylist with the RingtoneManager type for the request type. The
        // type is also the permission request code, so onRequestPermissionsResult can finish the
        // job using pendingTrackIndex.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a confirm dialog explains first. OK requests the
            // permission; cancel, back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93396.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = resetSaveType();
                                pendingTrackIndex = resetRingtoneType();
                                break;

                            default:
                                pendingPermissionRequest = resetSaveType();
                                pendingTrackIndex = resetRingtoneType();
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = resetSaveType();
                        pendingTrackIndex = resetRingtoneType();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted, so the sound is set now. An unknown type sets nothing, and the
            // pending values are cleared either way.
            switch (type) {
                case REQUEST_STORAGE_RINGTONE:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_NOTIFICATION:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_ALARM:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = resetSaveType();
            pendingTrackIndex = resetRingtoneType();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list and the service's list are both updated because they may be
        // different objects. The mode name is saved under PLAYLIST_MODE, which getPlaylistMode
        // reads first.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applied to the service and to the activity's list and saved under REPEAT_MODE. Lists
        // delivered by the playlist manager are set back to OFF when they arrive.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        // Fills the dialog fields from the item and any stream metadata, then replaces progress
        // dialog 3 with track info dialog 2. The work is posted to the handler, which was created
        // with the activity on the main thread, so dialogs are handled there.
        pendingTrackInfo = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // With metadata present, the title is followed by a blank line and the current
                    // song, and the stream section lists status, listeners, peak, max and bitrate,
                    // one per line. Online is shown for any non-zero status.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (scInfo.getSongTitle().length() > 0) ? (item.title + sep + sep + scInfo.getSongTitle()) : item.title;
                        int statusId = (scInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusId) + sep
                            + getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, scInfo.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, scInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler) {
        // OK and Cancel share one listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal with back or an outside tap.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceler)
            .create()
            .show();
    }

    private boolean isUrlChanged(String url) {
        // True for a non-null URL that differs from lastBadUrl; a null URL gives false.
        if (url != null && !url.equals(lastBadUrl))
            return true;
        return false;
    }

    private void setRingtoneFromPlaylist(int index, int type) {

        // Checks, in order, mounted external storage, a valid item, that it is not a live stream
        // and, for ringtones, a telephony-capable device, with a toast for each failure.
        // SetRingtoneService then gets the item, the playlist folder and the type.
        boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!hasSDCard) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only ringtones need
                // it.
                if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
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
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog
        // shown while info is fetched. Both are filled or started in onPrepareDialog, which runs
        // each time they are shown.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog clears the flag so the dialog is not restored
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item; removeDialog discards the dialog so the next showDialog(3) builds a new
                // one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its value is non-empty; otherwise all three are
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout and restores
                            // trackInfoScrollY; it is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog starts the fetch, so a recreated activity with a
                // saved pendingTrackInfo starts it again when the dialog returns.
                if (pendingTrackInfo != null) {
                    final AudioItem item = pendingTrackInfo;
                    // Live streams query stream metadata unless the URL equals lastBadUrl; in that
                    // case the dialog opens with no metadata.
                    if (item.type.isLiveStream()) {
                        if (isUrlChanged(item.uri)) {
                            pendingTrackInfo = item;
                            StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                                public void onMetadataLoaded(ShoutcastInfo scInfo, String badHtml) {
                                    // A non-null badHtml value is stored in lastBadUrl, so later
                                    // requests for a stream whose URL equals it skip the query.
                                    if (badHtml != null) {
                                        lastBadUrl = badHtml;
                                    }
                                    showTrackInfo(item, scInfo);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfo = item;
                        // File tags arrive here; the result is applied on the main thread through
                        // the handler.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(AudioItem details) {
                                // No tags read: the item's own fields are shown.
                                final AudioItem metadata = (details != null) ? details : item;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The pending state is cleared before the info dialog
                                            // opens, so a cancel can no longer reach this task.
                                            pendingTrackInfo = null;
                                            trackInfoTask = null;

                                            removeDialog(3);

                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;

                                            // The description always comes from the playlist item
                                            // and never from the file tags.
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened by file descriptor; every other item is read from its
                        // URI by StreamInfoTask.
                        if (pendingTrackInfo.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd = null;
                                String fileName = pendingTrackInfo.uri;
                                // The playlist folder is prefixed when set. Example: folder music
                                // and URI a.mp3 open music/a.mp3.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    fileName = playlist.folder + "/" + fileName;
                                afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_unable_to_get_track_info, item.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog closes and a generic this_track
                    // error is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_unable_to_get_track_info, getString(R.string.this_track)));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // The item id is the playlist row and the group id selects the action; an id of -1 goes to
        // the superclass.
        if (itemId != -1) {
            int menuGroup = menuItem.getGroupId();

            switch (menuGroup) {
                // Groups 1 to 3 check the write-settings grant first. Without it, the user is sent
                // through requestWriteSettingsPermission and onActivityResult continues to the
                // storage step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(REQUEST_STORAGE_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, itemId);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(REQUEST_STORAGE_NOTIFICATION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, itemId);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(REQUEST_STORAGE_ALARM, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, itemId);
                    }
                    break;

                case 4:
                    // Shares the row's listening text as plain text, with a toast when there is no
                    // list or no item at that row.
                    if (shareAllowed) {
                        final Intent intent;
                        if (playlist != null) {
                            final AudioItem selItem = playlist.getItem(itemId);
                            if (selItem != null) {
                                final String text = buildListeningText(selItem);
                                // An empty text falls back to a listening_to line built from the
                                // theme colour's name.
                                final String subText = (text.length() == 0) ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : text;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download then play: the audio PLAY intent for this row is wrapped in a
                    // PendingIntent that the cache service receives with the download. It carries
                    // the row index, playlist id, manager action prefix, title, and a
                    // PendingIntent that reloads Radio93396_playlist.json.
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() value, because
                            // PendingIntents for the same component that differ only in extras
                            // would otherwise be matched as the same one.
                            final int requestCode = RequestCodes.next();
                            final Playlist appPlaylist = playlist;
                            final String title = item.title;

                            Intent audioIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (appPlaylist != null)
                                audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", appPlaylist.id);
                            audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93396_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                audioIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            Intent loadIntent = Radio93396_PlaylistManager.createLoadIntent(this, "Radio93396_playlist.json");
                            audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service with the auto-play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only, with no auto-play; when the cache service is bound the call
                    // is made directly and the method returns at once.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the row, as a row click does.
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pauses only if this row is the service's current track on this list.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stops only if this row is the service's current track on this list.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Resets the row's saved progress to 0, stopping playback first when the row
                    // is the one playing here. Rows are redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean setStatus = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            setStatus = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            setStatus = true;
                        }
                        if (setStatus) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Deletes the row's cached file, directly when the cache service is bound and
                    // otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass instead of reporting the item as
                    // handled.
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shareMenuVisible is set; otherwise it
        // is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference lets
        // showRefreshItem and hideRefreshItem expand and collapse it, and a request made before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the superclass's delayed ad
        // handling.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished track info fetch and drops the references to the pending item and
        // the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            // Shuffle choices are applied without a toast and then leave handled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll position is saved first so the list returns to it once the expanded
                // list is shown.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no-track text,
                // and adds the current item's URI when it is remote. Without a current track in
                // the service, the list's current item is described; if both yield nothing, the
                // fallback names the theme colour.
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildListeningText(item);
                }

                String subText = (text.length() == 0) ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : text;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subText);

                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(menuItem))
            return true;

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1 to 3 are the sound types from requestStoragePermissionAndSet. The sound
        // is set only when the first result is a grant, using the row in pendingTrackIndex; an
        // empty result array, as for an interrupted request, sets nothing. The pending values are
        // cleared in every case.
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        pendingPermissionRequest = resetSaveType();
        pendingTrackIndex = resetRingtoneType();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an EXPANDED status from the manager starts a new
        // expand, and SAVED reloads the saved file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio93396_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate. The pending item is written only when a
        // fetch is under way.
        if (pendingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while the dialog is showing;
        // otherwise the last stored value is kept.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start, and onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a connection is live or pending; the START intent carries
        // player type 3, the same value the play intents send.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio93396.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio93396.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93396.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio93396.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Shows the current state at once if the service is already bound; otherwise
        // onServiceConnected does it.
        refreshPlayerState();
    }

    private void refreshPlayerState() {
        // Acts only when the service holds this list. The title is fetched only while
        // trackTitleView is null, which onStop and playTrack arrange, so a title set by broadcasts
        // is not overwritten at other times.
        if (audioService != null && isPlayingThisPlaylist()) {
            
            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                String posText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(posText);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Callbacks are removed before posting, so repeated calls keep a single
                    // one-second update loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
                
            } else {
                setTimeText("0:00");
            }

            // Also called when the service has no current track, so the buttons always follow
            // isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds the cache connection bound in onStart and clears its flag.
        unbindService(cacheConnection);
        cacheBound = false;

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio93396_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only if a connection was made; both flags are then cleared so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cached views are cleared so the lazy lookups fetch them again; a null trackTitleView
        // also lets refreshPlayerState reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getAudioPreferences();
        // The saved name must be a ShuffleMode constant: setShuffleMode writes it with name(), and
        // valueOf throws for anything else.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null) {

            // Without a saved mode, the screen's list comes first, then the service, then
            // SEQUENTIAL.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        }

        return shuffleMode;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load Radio93396_playlist.json, passing maxAge in
        // milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93396.PlaylistManager.action.LOAD", null,
                                   this, Radio93396_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93396_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        // -1 is treated as no palette colour, which leaves the control bar's background unchanged.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With -1, the text colour is the primary colour of the toolbar theme, or stays at its
        // previous value when the theme attribute resolves to 0. toolbarTextColor takes that
        // theme's accent colour and defaults to the text colour. The play, pause and stop icons
        // are tinted with SRC_IN, and the title and time text are recoloured.
        if (textColor == -1) {
            int attr = R.attr.toolbar_theme;
            int toolbarResId = ThemeUtils.resolveAttr(this, attr);
            if (toolbarResId != 0) {
                // Sets both the field and the parameter.
                this.textColor = textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarResId));
            }
        } else {
            this.textColor = textColor;
        }

        toolbarTextColor = this.textColor;
        int attr = R.attr.toolbar_theme;
        int toolbarResId = ThemeUtils.resolveAttr(this, attr);
        if (toolbarResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarResId), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.textColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.textColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the request, explains it, and on OK opens the system write-settings page for this
        // package; onActivityResult then resumes with REQUEST_WRITE_SETTINGS. Cancel or back
        // clears the pending request.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = resetSaveType();
                        pendingTrackIndex = resetRingtoneType();
                        break;

                    default:
                        pendingPermissionRequest = resetSaveType();
                        pendingTrackIndex = resetRingtoneType();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = resetSaveType();
                pendingTrackIndex = resetRingtoneType();
            }
        });
    }

    private int resetSaveType() {
        // Both reset helpers clear their field and also return -1, which callers assign to the
        // same field again.
        int result = -1;
        pendingPermissionRequest = result;
        return result;
    }

    private int resetRingtoneType() {
        int result = -1;
        pendingTrackIndex = result;
        return result;
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; any other type throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view if the menu exists; otherwise sets
        // startProgressWhenReady so onCreateOptionsMenu expands it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the item if present and always clears the deferred request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Puts a playlist built from the path and the current modes in the manager's
        // current-playlist slot, then asks the manager to expand it from the four resource arrays
        // and save the result to Radio93396_playlist.json. The result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action stays expanded until then.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93396.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio93396_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93396/radio_playlist_461289_504518_93396";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93396_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93396_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93396_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93396_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93396_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93396_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshPlaylistList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved listIndex. Pending auto-play runs here if the service is already
        // bound; otherwise onServiceConnected applies the same rules.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio93396;
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // Playback of this list is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    Radio93396.this.playTrack(autoPlayTrack);
                // The request is used once, even when playback could not start.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    Radio93396.this.playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylist() {
        // The list travels through the manager's static current-playlist slot; only the file name
        // goes in the intent.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93396.PlaylistManager.action.SAVE", null,
                                   this, Radio93396_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93396_playlist.json");
        Radio93396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int index) {
        // Sets the list's current index before reading the row from the adapter, so the selection
        // moves even when nothing can play. With a row and a service, the list is handed over and
        // a play intent for that index is started.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);

                startService(intent);
                // Clearing the view makes refreshPlayerState fetch the new track's title.
                trackTitleView = null;
                // When the connection is not live, binding with the same play intent leads to
                // onServiceConnected, which refreshes the controls; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }
}
