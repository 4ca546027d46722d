/*
 * Android screen that lists one radio station playlist in a RecyclerView and drives playback
 * through a bound AudioService, with an AudioCacheService bound alongside it for downloads and
 * cached files. onCreate builds the playlist straight from track resources, or asks
 * Radio93392_PlaylistManager to load or expand a saved JSON list; the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into the shown list. onStart binds both services
 * and registers three local receivers, and onStop unbinds and unregisters them, so everything that
 * touches audioService has to allow for a null or stale service. Commands go out as intents to the
 * audio service, and its state, position, title and error broadcasts come back through
 * AudioServiceReceiver to update the buttons, title, time and blink. Track details and ringtone
 * setting run through managed dialogs, background tasks and a runtime-permission round trip that
 * keeps the pending request in fields.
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
import android.content.res.AssetManager;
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
 * The class is its own click listener for the control buttons, and the list adapter calls back
 * into it for row taps and for building each row's context menu.
 */
public class Radio93392 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Asks the static shared checker whether a parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93392_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onUserLeaveHint() {
        return;
    }

    /**
     * The swatch colours arrive once the toolbar palette is known; -1 for the status bar colour
     * leaves the controls background unchanged. The action bar colour goes on to
     * applyToolbarColors, where -1 means the text colour falls back to the toolbar theme's primary
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        // Fix the music control colors
        if (statusBarColor != -1) {
            // Kept in a field so the colour outlives this call, though the background is only
            // painted when the controls layout is already inflated.
            toolbarColor = statusBarColor;
            LinearLayout musicControlsLayout;
            musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns "radio_event": the type name lower-cased with a suffix appended.
     */
    private static String eventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the track index as its item id, and onContextItemSelected switches on the group, so
     * these values have to stay distinct from one another.
     */
    private static final int RINGTONE_SET_REQUESTED = 1;
    private static final int NOTIFICATION_SET_REQUESTED = 2;
    private static final int ALARM_SET_REQUESTED = 3;
    private static final int MENU_SHARE_REQUESTED = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_TRACK = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_CACHED_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_TRACK = 19;

    // Player type passed to the audio service for radio streams
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Last status bar colour from the toolbar swatch, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from the theme's accent colour, and the share
     * text falls back to that colour's name when there is nothing else to share.
     */
    int themeColor = -1;

    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop; the null
     * checks in onStart keep a second start from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation, because onCreateOptionsMenu can run before the playlist decision is
     * remade.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested while no refresh menu item existed;
     * onCreateOptionsMenu replays beginRefresh once the item has been created.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    /**
     * The toolbar refresh item, or null when the menu has not been built or the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * Whether the track resources describe a list that is expanded by the playlist manager and
     * saved to a file, rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from the notification; consumed, at most once, by the
     * service connection or by updateList.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Track-info dialog state. All of it is written in onSaveInstanceState so a recreated activity
     * can refill or reopen the dialog with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Volatile, so a write from a task callback is visible to any thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is meant to be up,
     * which is also how onCreate detects an interrupted lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    int scrollY;
    /**
     * View of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Feature switches for the context menu. As initialised, only the track-info and share entries
     * are ever added.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Request codes shared by onActivityResult and onRequestPermissionsResult; each ringtone code
     * doubles as the runtime-permission request code, so the result callback can tell which sound
     * type to set.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * Ringtone request held across a permission round trip; both fields are -1 when nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text shown as the title. It is saved across recreation and compared with the no_track
     * string to decide whether a stopped service should blank the title.
     */
    private String statusText;

    /**
     * The list shown on screen. When the service already plays an equal list, the connection
     * callback swaps this for the service's own instance so both sides share one current index.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cache service binding state; cacheService stays null until its connection callback runs.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;

    /**
     * serviceBound is set by the connection callback, while bindingRequested marks a bind that has
     * been started but has not connected yet; together they stop onStart and playTrack from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioService audioService;


    /**
     * Once the audio service connects, reconciles its playlist with ours and then consumes any
     * pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through a reference, so get() may return null; the
            // later null checks on audioService cover that case.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service's state can be read.
            updateNowPlaying();
            // A service paused on this list resumes the blinking time display that signals the
            // pause.
            if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours without starting
                // playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter;
                    adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending start request is used once. An explicit track from the intent wins
                // over autoPlayOnStart, which plays track 0. Both flags are cleared so a rebind
                // does not replay. As in the list refresh, only a stopped service, or one paused on
                // another list, is started.
                boolean playListMatch, autoPlay;
                playListMatch = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on this same list gives autoPlay false, so
                // reopening the screen does not restart a paused station; a service paused on a
                // different list gives true.
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playListMatch);
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, passes the shared file name to selectFile and then this
     * screen's own file name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93392_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The session is dropped with the connection because it belonged to that binding.
            cacheSession = null;
        }
    };

    /**
     * Background pass that brings each playlist entry's cache record into line with the files on
     * disk and with what the audio service is playing, then refreshes the list if anything
     * changed. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93392 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // saveOnDisk stays false when the list or cache service is missing, in which case no
            // record is touched and the result is false.
            boolean saveOnDisk = false;
            boolean matched;
            boolean changed = false;
            String url;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState state = CacheItem.CacheState.NONE;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                int nbTracks;
                boolean currentPlaylist;
                AudioItem currentItem;
                boolean currentTrack;

                // With caching disabled, every "cached" flag is cleared and every downloaded
                // record is reset below, since matched can then never be true.
                saveOnDisk = CacheSettings.isCacheEnabled();
                // When auto-download is on, entries still queued are sent to the cache for
                // download.
                boolean removeOld = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item is used when the service plays another list, so no entry
                    // counts as the current track.
                    currentItem = currentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    nbTracks = activity.playlist.size();

                    for (int i = 0; (i < nbTracks) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached whose file is gone, or whose caching is
                                // off, loses its flag.
                                if (cacheItem.cached) {
                                    matched = saveOnDisk && activity.isCachedOnDisk(url);
                                    if (!matched) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    matched = saveOnDisk && activity.isCachedOnDisk(url);
                                    if (matched) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                if (removeOld && (state == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and entries that cannot be downloaded stay
                                    // queued and are never fetched.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !currentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the record as it was and moves on to the next entry.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {    // the audio service has not been initialized
                    nbTracks = activity.playlist.size();
                    for (int i = 0; (i < nbTracks) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    matched = saveOnDisk && activity.isCachedOnDisk(url);
                                    if (!matched) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    matched = saveOnDisk && activity.isCachedOnDisk(url);
                                    if (matched) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so onPostExecute can read it back through the untyped AsyncTask
            // signature.
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled() {
            return;
        }


        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list, which matters because onStop cancels it as
            // the screen goes away.
            if (!isCancelled()) {
                Boolean changes = (Boolean) result;
                if (changes && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Turns the audio service's local broadcasts into UI changes for the controls, title, time and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            // Broadcasts describe whatever list the service is playing, so all of them are ignored
            // unless it is this screen's list, and also while no service is bound.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The state name comes from the service; a missing name throws
                // NullPointerException and an unknown one throws IllegalArgumentException from the
                // enum's valueOf.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // A track is being prepared: show its title, show the pause button, stop any
                    // blink and zero the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the "no track" text,
                    // so that text survives while other titles do not.
                    case Stopped:
                        resetSeekAndTime();

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null) {
                            String noTrack;
                            noTrack = Radio93392.this.getString(R.string.no_track);

                            if (!statusText.equals(noTrack)) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound, so each row can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            String noTrack;
                            noTrack = Radio93392.this.getString(R.string.no_track);

                            if (!statusText.equals(noTrack)) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // pass
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }


    /**
     * Receives the ringtone service's success and error broadcasts but changes no state for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or is playing the old version of this one, so the new list may be handed
                // over without taking over another screen's playback.
                boolean bindAfterLoading;
                bindAfterLoading = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // A loaded list always starts with repeat off and takes its shuffle mode from the
                // stored preference.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The manager passes the list through a static slot rather than in the broadcast;
                // null means there is nothing to show and the broadcast is ignored.
                Playlist loadedPlaylist = Radio93392_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current track into the new list,
                    // updateList redraws the rows and may auto-play, and savePlaylistFile writes
                    // the list back through the manager.
                    applyPlaylist(playlist);
                    updateList();
                    savePlaylistFile();
                    if (bindAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bindAfterLoading;
                bindAfterLoading = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio93392_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateList();
                    if (bindAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                endRefresh();
            } else if ("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Flipped on each blink tick; resetBlink leaves the time visible without resetting this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views are looked up lazily and may be missing from the layout, so every use checks for null.
     * titleView and seekBar are reset to null in onStop and playTrack, which forces a fresh
     * lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeView;

    private SeekBar seekBar;

    private TextView titleView;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Each tick alternates the time text between visible and invisible, the blink that marks a
     * paused track.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while playing and stops reposting itself once
     * playback stops; a position of -1 is shown as "0:00". It reposts through the seek bar when
     * one exists and through the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Default control colour is white with alpha 0xdf; applyToolbarColors replaces both values
     * from the theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = textColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Fetched first, since onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93392_activity_title);

        // The controls stub is inflated with the radio layout. NO_ID lets the inflated root keep
        // the id from its own layout, and the stub is hidden if inflation returns nothing.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View musicControlsView = controlsView.inflate();
            if (musicControlsView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the inflated controls contain it.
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

        // The layout is expected to contain the list; the fixed-size hint lets the RecyclerView
        // skip relayout when only row content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is resolved only once, while the field still holds its -1 sentinel.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // Becomes true when the saved state holds an interrupted track-info lookup; it then forces
        // a maximum playlist age of 0 below.
        boolean assetsLoaded = false;

        // Captured before the bundle is read, to tell a fresh launch from recreation.
        boolean noInstanceState = (savedInstanceState == null);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The framework restores managed dialogs on recreation, and onPrepareDialog restarts
            // the lookup from this item when the progress dialog comes back.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                assetsLoaded = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also restores statusText, through setTitleText.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        boolean dismissNotification = false;

        if (intent != null) {
            // The launcher's AutoPlayTrack extra is honoured only on a fresh launch, so a rotation
            // does not play the track a second time.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            dismissNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the home screen gives true, while a launch from the
        // notification, or any recreation, gives false.
        autoPlayOnStart = noInstanceState && !dismissNotification;

        if (!Radio93392_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from its saved file,
            // otherwise it is built directly from the track resources.

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93392_track_types, R.array.Radio93392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh launch accepts a saved list up to one day old (86,400,000 ms); restoring
                // a track-info request or dialog passes 0.
                long maxAgeMillisecs = assetsLoaded || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                // The same path is used by expandPlaylist, so both ways of building the list
                // produce the same playlist.
                expander.path = "Radio93392/radio_playlist_461289_504518_93392";

                expander = expander.withResources(this, R.array.Radio93392_track_files,
                        R.array.Radio93392_track_titles,
                        R.array.Radio93392_track_descriptions,
                        R.array.Radio93392_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio93392.this.getClass().getName();
                // Built on this thread, so the list exists before updateList creates the adapter.
                playlist = expander.build();

                updateList();
            }
        } else {
            // While the manager is still loading, the list will arrive through
            // PlaylistManagerReceiver. On a fresh launch the refresh flags are recomputed here; on
            // recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93392_track_types, R.array.Radio93392_track_files);
            }
            // An expansion still in progress shows the spinner again, or marks it pending until
            // the menu exists.
            if (Radio93392_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's colour until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the toolbar with its own icon, or removed when sharing is
        // turned off.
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

        // The refresh item is kept only for expandable lists; a spinner requested before this
        // point is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false are passed on to the superclass; both shuffle cases
        // change the mode first and still pass the item on.
        boolean handled = true;

        switch (item.getItemId()) {
            // The scroll position is saved before the list is rebuilt, so updateList can scroll
            // back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Share text is taken from the service's current track (its title, plus the URI for a
            // remote item), otherwise from the list's current item, otherwise a line naming the
            // theme colour. For example, a remote track titled "News" gives the listening_to text
            // for "News" followed by a space and its URI.
            case R.id.share:
                String sharedText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            sharedText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if ((currentAudio != null) && currentAudio.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentAudio.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedText = getListeningToText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here return whatever the superclass reports.
        if (!handled) {
            boolean effectiveHandled = super.onOptionsItemSelected(item);

            if (effectiveHandled) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept so onPrepareDialog can fill it; OK and cancel both clear
            // showingTrackInfo, so a later recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        };

                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            // Cancelling the progress dialog cancels the running lookup, clears its state and
            // removes the dialog, so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String placeholder;
                        placeholder = getString(R.string.track_has_no_title);

                        // An empty or missing title shows the track_has_no_title text instead.
                        String text = ((trackTitle != null) && (trackTitle.length() > 0)) ?
                                trackTitle : placeholder;
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrollY is 0 for a new
                            // dialog and the saved offset after recreation.
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                break;
            // The lookup starts each time the progress dialog is prepared, which includes the
            // dialog restored after recreation.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem finalItem = trackInfoItem;

                    // Live streams get server metadata; other items have their tags read.
                    if (finalItem.type.isLiveStream()) {
                        // The metadata fetch runs only while isNewHtml reports the item's URI
                        // differs from lastBadHtml; otherwise the item is shown with empty stream
                        // info.
                        if (isNewHtml(finalItem.uri)) {
                            trackInfoItem = finalItem;
                            final StreamMetadataTask.Listener listener;

                            listener = new StreamMetadataTask.Listener() {
                                @Override
                                public final void onMetadataLoaded(final ShoutcastInfo info, final String badHtml) {
                                    // A page without usable metadata is remembered in lastBadHtml
                                    // and shown as empty info; otherwise the parsed info is shown.
                                    if (badHtml != null) {
                                        onHtmlReadyNoInfo(finalItem, badHtml);
                                    } else {
                                        onShoutcastReady(finalItem, info);
                                    }
                                }

                                public final void onShoutcastReady(final AudioItem item, final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }


                                public final void onHtmlReadyNoInfo(final AudioItem item, final String html) {
                                    lastBadHtml = html;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            StreamMetadataTask task;
                            task = new StreamMetadataTask(listener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = task;

                            String[] urls;
                            urls = new String[]{finalItem.uri};
                            task.execute(urls);
                        } else {
                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = finalItem;
                        final TrackInfoTask.Listener listener;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(final AudioItem details) {
                                // A file shows its tags, with the item's description, and its
                                // title when the tags hold none.
                                if (details != null) {
                                    // Example: a file whose tags have no title keeps the playlist
                                    // title, and its description always comes from the playlist
                                    // entry.
                                    if ((details.title == null) || (details.title.length() == 0)) {
                                        details.title = finalItem.title;
                                    }
                                    details.description = finalItem.description;
                                }
                                showTrackInfo((details != null) ? details : finalItem, ShoutcastInfo.empty());
                            }
                        };

                        if (finalItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                AssetManager assets = getAssets();
                                String assetFileName = finalItem.uri;
                                // A playlist folder prefixes the asset name; for example folder
                                // "a" and URI "b.mp3" open "a/b.mp3".
                                String subFolder = (playlist != null) ? playlist.folder : null;

                                if ((subFolder != null) && !"".equals(subFolder)) {
                                    assetFileName = subFolder + "/" + assetFileName;
                                }

                                AssetFileDescriptor descriptor;
                                descriptor = assets.openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;
                            String[] urls = new String[]{finalItem.uri};
                            task.execute(urls);
                        }
                    }
                } else {
                    // With no item to look up, as after a cancel, the progress dialog is removed
                    // on the next loop pass.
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


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate then reads null and treats the lookup as
        // finished.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog, so recreation restores the exact
        // position.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        // The item id is the track index that onCreateContextMenu attached, and the group id
        // selects the action.
        trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs the system-settings write permission first;
                // setRingtoneWithPermission then checks storage permission before the sound is
                // set.
                case RINGTONE_SET_REQUESTED:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SET_REQUESTED:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case ALARM_SET_REQUESTED:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // The shared text describes the selected row rather than the playing track.
                case MENU_SHARE_REQUESTED:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String sharedText = getListeningToText(selectedItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Showing the progress dialog starts the lookup from onPrepareDialog, which reads
                // trackInfoItem.
                case MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Builds the play request that the cache fires once the download finishes. It
                // carries the track, player type, playlist id, manager prefix, title and a pending
                // load intent, so the service can rebuild the list. Each PendingIntent gets its
                // own code from RequestCodes.next(), so the platform does not merge it with an
                // earlier equal one.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(trackIndex);
                        if ((file != null) && file.isDownloadable() && !file.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = file.title;
                            Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                            if (list != null) {
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93392_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }

                            Intent loadIntent;
                            loadIntent = Radio93392_PlaylistManager.createLoadIntent(this, "Radio93392_playlist.json");
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // Without a bound cache service, the download is requested by
                                // starting the service with the same URI and auto-play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(file.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", file.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                eventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with it unbound the request is
                // dropped.
                case MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY_TRACK:
                case MENU_PLAY_CACHED_TRACK:
                    playTrack(trackIndex);
                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // list; any other row is ignored.
                case MENU_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean matching;
                        matching = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (matching) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean matching;
                        matching = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (matching) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset stops playback when the row is the current track, and zeroes its stored
                // progress whenever the cache is bound; the rows are then redrawn.
                case MENU_RESET_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean matching;
                        matching = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (matching) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound service, or by starting the
                // cache service with a delete action.
                case MENU_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(trackIndex);
                        if (file != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(file.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", file.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Menu items with id -1 carry no track and are left to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get no menu entries at all. A null item gets the generic header and no
        // track-info entry.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                int infoTitleResId = R.string.audio_context_menu_track_info;
                menu.add(MENU_SHOW_TRACK_INFO, trackIndex, 0,
                        infoTitleResId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware, as reported by hasPhone.
            if (canSetRingtone && hasPhone()) {
                int ringtoneTitleResId = R.string.audio_context_menu_ringtone;
                menu.add(RINGTONE_SET_REQUESTED, trackIndex, 0,
                        ringtoneTitleResId);
            }

            if (canSetNotification) {
                int notificationTitleResId = R.string.audio_context_menu_notification_sound;
                menu.add(NOTIFICATION_SET_REQUESTED, trackIndex, 0,
                        notificationTitleResId);
            }

            if (canSetAlarm) {
                int alarmTitleResId = R.string.audio_context_menu_alarm_sound;
                menu.add(ALARM_SET_REQUESTED, trackIndex, 0,
                        alarmTitleResId);
            }

            if (canShare) {
                int detailId = R.string.audio_context_menu_share;
                menu.add(MENU_SHARE_REQUESTED, trackIndex, 0, detailId);
            }
        }
        return;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
        return;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this list to the service and plays its current index; index 0 is used only
        // when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and shows the matching toast.
            Playlist.ShuffleMode currentMode = getShuffleMode();

            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the
            // cycle starts from OFF.
            Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentMode) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are saved on every pause, so
        // updateList can restore the scroll position.
        saveListState();
        retaining = false;
        return;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent only when it is neither connected nor
        // already being bound.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts, all in the default category.
        if (audioReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the display up to date right away when the service was already connected.
        updateNowPlaying();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Unbound on every stop, so the cache service reference may go stale until the next
        // connection.
        unbindService(cacheConnection);
        cacheBound = false;
        // An expandable list is written back through the manager, unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Radio93392_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // The cache sync task is cancelled so its onPostExecute does not touch the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The audio service is unbound only when it actually connected; both flags are then reset
        // so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cleared so the next updateNowPlaying or title change looks the views up again and
        // rewrites the title.
        titleView = null;
        seekBar = null;

        // The spinner is ended here; a refresh still running shows it again from onCreate's
        // expansion check.
        endRefresh();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));
    }


    @Override
    protected void onDestroy() {
        // A pending lookup is cancelled so its callback does not post dialog work to a destroyed
        // screen.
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

        // On return to an expandable list the screen re-syncs with the manager: an EXPANDED status
        // expands again, and a SAVED status reloads with a one-day maximum age. Other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    /**
     * Does nothing unless the service is playing this list. The title is rewritten only when
     * titleView has been cleared, which playTrack and onStop do on purpose.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single progress loop running, however
                        // often this is called.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the list's cursor first, so the adapter and the service see the new index. A track
     * plays only when the adapter has an item at that index and the service is bound; otherwise
     * only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem;
        AudioListAdapter rvAdapter;

        rvAdapter = (AudioListAdapter) recyclerView.getAdapter();
        audioItem = rvAdapter != null ? (AudioItem) rvAdapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                // If the service has dropped, the play intent is reused to bind again; otherwise
                // the display is refreshed at once.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // A write settings permission must be granted through an Intent.

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The same listener serves the OK and Cancel buttons; only OK opens the system screen for
        // this package, and any other button clears the pending request.
        final DialogInterface.OnClickListener okListener = (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent;

                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        });

        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestText, okListener, cancelListener);
    }


    /**
     * Records the request, then checks storage permission. Without it, the request is left pending
     * and the permission is asked for, with a rationale dialog first when the platform suggests
     * one; the result comes back through onRequestPermissionsResult. With permission, the sound is
     * set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int checkResult;
        checkResult = ContextCompat.checkSelfPermission(this, permission);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String[] permissions = {permission};

                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93392.this,
                                        permissions, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                String requestText = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestText, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons use one listener, which tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a pending request goes on to the storage-permission
        // step once writing is allowed, and is dropped otherwise.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean granted;

        // Each ringtone code sets its matching sound type when the first result is granted; an
        // empty result array counts as denied.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a stale index is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, list present, valid item, not a live stream,
     * and telephony hardware when a ringtone is asked for. Each failure shows a toast and stops;
     * only when all pass does SetRingtoneService receive the item, the list folder and the sound
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName;
            typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Builds the "listening to" text for one item. For example, title "Song" with no album, artist
     * "A" and year "1999" gives "Song (A, 1999)", followed by a space and the URI for a remote
     * item. An item without a title uses its URI alone.
     */
    private String getListeningToText(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveYear = (trackYear != null) && (trackYear.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder builder;
                    builder = new StringBuilder(trackTitle + " (");

                    if (haveAlbum) {
                        builder.append(trackAlbum);
                        if (haveArtist) {
                            builder.append(", ")
                                    .append(trackArtist);
                        }
                        if (haveYear) {
                            builder.append(", ")
                                    .append(trackYear);
                        }
                    } else if (haveArtist) {
                        builder.append(trackArtist);
                        if (haveYear) {
                            builder.append(", ")
                                    .append(trackYear);
                        }
                    } else if (haveYear) {
                        builder.append(trackYear);
                    }
                    builder.append(")");
                    trackTitle = new String(builder);
                }

                message = trackTitle;

                if (audioItem.isRemote()) {
                    if (message.length() > 0) {

                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;

                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    message = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }


    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this always returns
        // true there.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    private boolean hasPhone() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone;
        // A missing telephony service counts as having a phone; only a reported phone type of NONE
        // returns false.
        hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedOnDisk(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to load the saved list file; the answer comes back as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93392.PlaylistManager.action.LOAD",
                null, this, Radio93392_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93392_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93392.PlaylistManager.action.SAVE",
                null, this, Radio93392_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93392_playlist.json");
        // The list goes into the manager's static slot before the service starts, so the save sees
        // the current list.
        Radio93392_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch so it runs on the UI thread
     * whatever thread called in. The new dialog starts scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops the blink and makes sure the time stays visible, since the timer may have stopped with
     * it hidden.
     */
    private void resetBlink() {
        if ((blinkTimer != null) && (timeView != null)) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleText(String text) {
        // The text is recorded even when no title view exists, so it can still be saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it marks the spinner
     * as pending, and onCreateOptionsMenu starts it after the menu is built.
     */
    private void beginRefresh() {
        boolean alwaysShowProgress = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            alwaysShowProgress = true;
        }

        progressPending = alwaysShowProgress;
    }

    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean setVisible) {
        boolean effectiveVisible;
        // The pause button shows only when asked and the service is playing this list; in every
        // other case the play button shows.
        effectiveVisible = setVisible && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(effectiveVisible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(effectiveVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme's primary colour, and any other value is
     * used as given. The accent colour is derived from it, but only the text colour is applied to
     * the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the one reused toast shows the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preference file shared by name with other screens, holding shuffle and repeat modes;
        // scroll and playback state go to this activity's own getPreferences file instead.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            // A stored name that matches no enum constant makes valueOf throw.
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

    /**
     * The mode is written to both this list and the service's list, which may be separate objects,
     * and is stored so a later load or expansion starts in the same mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service, the list and the shared preferences; loaded or expanded lists
     * still start with repeat off.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs;
        prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Hands a new list to the service, keeping the service's current track where it can. If the
     * service plays a list that does not match the shown one and is not the same as the new one,
     * nothing is handed over.
     */
    private void applyPlaylist(Playlist listToApply) {
        if ((audioService != null) && (listToApply != null)) {
            Playlist servicePlaylist;
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (servicePlaylist.isSameAs(listToApply)) {
                        AudioItem audioItem;

                        int index;
                        index = servicePlaylist.getCurrentIndex();

                        boolean samePlayable;

                        // The service's index still counts when the item there is the one it
                        // plays. Otherwise the playing item is searched for in the new list, first
                        // as an item and then by URI, and -1 leaves the new list's index
                        // unchanged.
                        samePlayable = (index != -1) &&
                                AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem());

                        if (!samePlayable) {
                            audioItem = audioService.getCurrentItem();
                            index = audioItem != null ? listToApply.indexOf(audioItem) : -1;
                            if (index == -1) {
                                index = audioItem != null ? listToApply.indexOfUri(audioItem.uri) : -1;
                            }
                        }

                        if (listToApply.isValidIndex(index)) {
                            listToApply.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes the service's playback state, so its rows show what is really
                // playing.
                listToApply.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(listToApply);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
        return;
    }

    private void saveListState() {
        if (layoutManager != null) {
            int lastVisibleItem;

            // The first fully visible row is saved; NO_POSITION, as for an empty list, becomes 0.
            lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastVisibleItem == RecyclerView.NO_POSITION) {
                lastVisibleItem = 0;
            }

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleItem);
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
     * Fills the dialog fields. With stream info, the title gets two line breaks and the current
     * song appended, and the details block lists status, current and unique listeners, peak,
     * maximum and bitrate. Example: title "Station" and song "Tune" give "Station", a blank line,
     * then "Tune". Without info, the title is the item's and the details are empty.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        boolean isEmpty;
        isEmpty = (info == null) || (info == ShoutcastInfo.empty());
        if (!isEmpty) {
            String lineSeparator = System.getProperty("line.separator");
            String infoTitle;
            infoTitle = info.getSongTitle();

            if (infoTitle.length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + infoTitle;
            } else {
                trackTitle = item.title;
            }
            // A non-zero status reads as online and zero as offline.
            int statusResId = info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(statusResId);

            StringBuilder description;
            description = new StringBuilder().append(status).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate));
            trackShoutcast = description.toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are the item's own: a file's tags, none for a stream.
        trackArtist = item.artist;
        trackAlbum = item.album;
        trackYear = item.year;
        trackDescription = item.description;

        return;
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewHtml(String htmlSource) {
        return ((htmlSource != null) && !htmlSource.equals(lastBadHtml));
    }

    /**
     * Builds the list from the track resources into the manager's shared slot, then asks the
     * manager to expand it and save the result; the answer arrives as PLAYLIST_EXPANDED or ERROR,
     * and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent;
        Context context = getApplicationContext();
        serviceIntent = new Intent("com.pridetia.britishradio.Radio93392.PlaylistManager.action.EXPAND",
                null, context, Radio93392_PlaylistManager.class);

        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93392/radio_playlist_461289_504518_93392";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        int filesResourceId = R.array.Radio93392_track_files;
        int titlesResourceId = R.array.Radio93392_track_titles;
        int descriptionsResourceId = R.array.Radio93392_track_descriptions;
        int typesResourceId = R.array.Radio93392_track_types;
        Radio93392_PlaylistManager.setSharedPlaylist(expander.build());

        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResourceId);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93392_playlist.json");
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        beginRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list; the saved scroll
     * position is then restored.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93392);
            recyclerView.setAdapter(adapter);
        } else {
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With a bound service, the pending auto-play request is consumed as in the connection
        // callback. Without one, both flags stay set for the connection callback to handle.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playListMatch, autoPlay;
                playListMatch = playlist.isSameAs(audioService.getPlaylist());
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playListMatch);

                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playListMatch, autoPlay;
                playListMatch = playlist.isSameAs(audioService.getPlaylist());
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playListMatch);
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * The first two keys live in the shared preference file from getPrefs; the last two go to this
     * activity's own preferences through saveListState.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

}
