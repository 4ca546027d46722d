/*
 * Holds at most one MediaPlayer and a PlaybackState that only setState changes. Each state change
 * is broadcast with the player type, starts or ends the once-a-second position broadcasts and
 * rebuilds the foreground notification. Actions arrive through onStartCommand, from the screens or
 * the notification's buttons, and go to play, pause, stop, next and previous; startItem opens a
 * track, and prepareAsync leads to onPrepared, onCompletion or onError. A PLAY that carries a load
 * intent waits in the pending fields until a playlist service reports that playlist through the
 * static hooks, which post to the main thread. The last instance created is kept statically so
 * that those hooks can reach it.
 */
package com.pridetia.britishradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a station's playlist with a MediaPlayer: live streams, remote files and
 * bundled assets. Screens bind to it (START), hand it their playlist and send it the play, pause,
 * stop, next and previous actions; it reports its state over local broadcasts and keeps playing,
 * with a notification, after the screen has gone.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent as its name() in EXTRA_STATE, so renaming a constant changes what receivers see.
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * Actions and broadcasts are matched by exact string, so the screens and the notification must
     * build them from these constants.
     */
    private static final String PREFIX = "com.pridetia.britishradio.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The cache file the station screens select in the audio cache. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Channel id of the playback notification, created on each update from API 26.
     */
    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * While the state is Playing, a position broadcast goes out every 1000 ms.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, which the playlist services' hooks report to. */
    private static AudioService instance;

    /** Player type of the screen driving the service (3: the radio player). */
    public int playerType;

    /**
     * Read only in setPlaylist.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by startItem: false for assets and cached copies, true when the uri is played from the
     * network.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition asks the player only
     * then.
     */
    private boolean prepared;

    /** A "cache and play" request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 while nothing is waiting.
     */
    private int pendingIndex = -1;
    /**
     * Registered only while a request waits and a manager prefix was given; clearPending
     * unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    private Handler handler;
    /**
     * Broadcasts the position and reschedules itself only while the state is Playing, so the chain
     * ends on its own at the first tick after playback leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so reports from worker threads and the position ticks all run on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
        // A later instance overwrites this; onDestroy clears it only if it still holds this one.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Keeps the previous player type when the bind intent has none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A PLAY with a load intent is a cache-and-play request. Without one, TRACK_INDEX
            // defaults to -1, the current track.
            if (intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)) {
                playWhenLoaded(intent);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP ends the service as well; PAUSE keeps both the service and the notification.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREV.equals(action)) {
            previous();
        }
        // The system does not restart the service after killing it; a null intent is still handled
        // as no action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending receiver is unregistered and the position chain removed, so that nothing
        // runs against a destroyed service.
        clearPending();
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Hooks called by the playlist services (on their worker threads)

    /** A playlist service has loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        report(playlist);
    }

    /** A playlist service has expanded a playlist into the one given. */
    static void onPlaylistExpanded(Playlist playlist) {
        report(playlist);
    }

    private static void report(final Playlist playlist) {
        // Read once, so the service that is checked is the same one the runnable uses.
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            // Posted to the main thread because the playlist services call from their worker
            // threads. With no running service or a null playlist, the report is dropped.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistReported(playlist);
                }
            });
        }
    }

    /** Plays the waiting "cache and play" track once its playlist is reported. */
    private void playlistReported(Playlist reported) {
        // Only a report of the awaited id whose playlist accepts the index starts playback; any
        // other report leaves the request waiting. Example: when waiting for id A at index 2, a
        // report of B is ignored, and a report of A that accepts 2 plays its third track.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(reported.id)
                && reported.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            clearPending();
            setPlaylist(reported);
            play(index);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What the screens call

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts only from Stopped, so a track that is preparing, playing or paused isn't
        // interrupted.
        if (autoPlay && (playlist != null) && (state == PlaybackState.Stopped)) {
            play(playlist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether handing over a playlist starts playing its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is being prepared, played or is paused. */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than a cached or bundled file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Playback position in milliseconds, -1 when there is none. */
    public int getPosition() {
        // Before onPrepared, or after the player is released, there is no position to ask the
        // player for.
        if ((player != null) && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported, and a repeat mode that is set is dropped.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Stops the current track, so that it no longer uses its item. */
    public void stopPlayback() {
        stop();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    // ---------------------------------------------------------------------------------------------
    // Playback

    /**
     * Plays the track at index of the playlist (its current track, or the first, for -1). A paused
     * track asked for again is resumed, and one already playing goes on.
     */
    private void play(int index) {
        // Any direct play cancels a waiting cache-and-play request.
        clearPending();
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the playlist's current track; Math.max turns a current index of -1 into 0,
            // the first track.
            index = Math.max(0, playlist.getCurrentIndex());
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves before the same-track check, so it matches the request even when
        // nothing restarts.
        playlist.setCurrentIndex(index);
        // Items are compared by identity, so an equal item from a reloaded playlist starts afresh.
        // The same item while Preparing or Playing is left alone.
        if ((item == currentItem) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                // Paused is set only while a player exists, so player isn't null here.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // Releasing the old player first keeps a single MediaPlayer and resets prepared to false.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // Screens hear of the new track and its title before it is prepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // A partial wake lock keeps the CPU running while playing with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder: folder music and uri a.mp3
                // give music/a.mp3. With no folder, the uri is the whole path.
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                // openFd throws IOException for a missing or compressed asset, which ends in
                // failed().
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller may close the descriptor as soon as setDataSource returns.
                    fd.close();
                }
                streaming = false;
            } else {
                String cached = cachedFile(item);
                // A cached copy is preferred; without one, the uri is streamed.
                streaming = (cached == null);
                player.setDataSource(streaming ? item.uri : cached);
            }
            // Preparing is broadcast before the asynchronous prepare, whose outcome arrives in
            // onPrepared or onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failed(item);
        }
    }

    /** The path of the cached copy of a remote file, or null. */
    private String cachedFile(AudioItem item) {
        // Uses the map registered under the screens' cache file. A copy counts only when it is
        // flagged cached and has a non-empty path to a file that still exists.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((cache != null) && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (!path.isEmpty() && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing is ignored.
        if ((state == PlaybackState.Playing) && (player != null)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        clearPending();
        // Releasing before setState makes the stop broadcast report position -1.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void next() {
        // When the playlist refuses to move, the current track keeps playing untouched; previous()
        // behaves the same way.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startItem(playlist.getCurrentItem());
        }
    }

    private void previous() {
        if ((playlist != null) && playlist.previous()) {
            startItem(playlist.getCurrentItem());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before setState, so the first position broadcast reads the real
        // position.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist or nothing to advance to, playback ends and the service stops itself
        // too.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed(currentItem);
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** The track can't be played: playback stops and the screens are told why. */
    private void failed(AudioItem item) {
        // stop runs first, so the Stopped broadcast comes before the error message.
        stop();
        sendError(getString(R.string.audio_service_unable_to_play, (item != null) ? item.title : ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // ---------------------------------------------------------------------------------------------
    // "Cache and play": a PLAY that may come after the screen has gone

    /**
     * Plays the track at once if the service holds the playlist named by the intent; otherwise has
     * the playlist service load it and plays the track when it is reported.
     */
    private void playWhenLoaded(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // When the service already holds the named playlist, the track plays at once.
        if ((playlist != null) && (playlistId != null) && playlistId.equals(playlist.id)) {
            play(index);
            return;
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // The current track stops even when the request then gives up for lack of an id or a load
        // intent.
        stop();
        if ((playlistId == null) || (loadIntent == null)) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (managerPrefix != null) {
            // Without a manager prefix, no failed load is heard of and the request simply waits.
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPending();
                    sendError(getString(R.string.audio_service_playlist_not_loaded, (title != null) ? title : ""));
                }
            };
            // The prefix is followed by broadcast.PLAYLIST_NOT_LOADED: prefix "abc." listens for
            // "abc.broadcast.PLAYLIST_NOT_LOADED".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);
        }
        try {
            // A report of the playlist through onPlaylistLoaded or onPlaylistExpanded then reaches
            // playlistReported.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the request without an error broadcast.
            clearPending();
        }
    }

    /**
     * Can be called when nothing waits; the receiver is unregistered only if one was registered.
     */
    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Broadcasts and the notification

    private void setState(PlaybackState newState) {
        // Every call broadcasts, even when the state doesn't change.
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // Removing pending ticks first keeps a single position chain. Playing restarts the chain
        // at once; any other state sends one last position, which is -1 after a stop.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        } else {
            broadcastPosition();
        }
        updateNotification();
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title is shown as empty text.
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the playback notification while a track is loaded and removes it when stopped. */
    private void updateNotification() {
        // Leaving the foreground with true removes the notification.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again is allowed; low importance keeps it silent.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // A paused notification can be swiped away; one that is preparing or playing can't.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_action_previous),
                        actionIntent(ACTION_PREV));
        // The middle button is Play when paused and Pause otherwise.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_action_play),
                    actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_action_pause),
                    actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_action_next),
                actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_action_stop),
                        actionIntent(ACTION_STOP));
        if ((playlist != null) && (playlist.id != null)) {
            // The playlist id is taken as the class name of an activity in this app. Tapping
            // reopens that screen with fromNotification set, and reuses the screen if it is on
            // top.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingIntentFlags()));
        }
        Notification notification = builder.build();
        // From API 29, the service also declares its foreground type as media playback.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(R.id.audio_service_notification, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(R.id.audio_service_notification, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // All the buttons share request code 0, but their actions differ, so each one gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent; FLAG_IMMUTABLE is
        // added from API 23.
        return PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
