/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that later expand and save
 * requests read. Each request records a PlaylistStatus both in a volatile field and in
 * SharedPreferences. That lets static helpers such as readStatus and isLoadingOrExpanding query it
 * from any component without a service instance. Results go out as local broadcasts: success
 * broadcasts carry the filename or playlist id, and error broadcasts carry the status that was
 * current when they were sent. Cancel requests are acted on in onStartCommand, which flags the
 * running loader or expander and stops the service.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, saves and expands playlists
 *
 */
public class Radio93353_PlaylistManager extends IntentService {
    /**
     * Prefix for all actions and broadcasts
     */
    private static final String PREFIX = "com.pridetia.britishradio.Radio93353.PlaylistManager.";

    /**
     * Action: load playlist
     * Broadcast: PLAYLIST_LOADED (on success) or PLAYLIST_NOT_LOADED (on error)
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Action: expand playlist
     * Broadcasts: PLAYLIST_EXPANDED (on success) or ERROR (on error)
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Action: Save playlist
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Action: Cancel current operation
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast: Playlist could not be loaded
     * Intent extras: STATUS, FILENAME
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast: Playlist loaded successfully
     * Intent extras: FILENAME, PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast: Playlist expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast: playlist saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcast
     * Extras: STATUS. Optional: FILENAME, PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // *** Intent extras ***

    /**
     * Name of the playlist file
     */
    public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    /**
     * Largest allowed playlist age in milliseconds. loadPlaylist skips the age check when this is
     * 0 or less, and onHandleIntent uses 86400000 (one day) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Current playlist status
     */
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * Extra: whether the playlist is saved after expanding it
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Resource ids
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Like EXTRA_FILES_RES_ID, this and the next id name string-array resources read during
     * expansion; a missing extra reads as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Playlist id
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    private volatile Playlist.PlaylistLoader loader;  // loads and saves playlist files
    /**
     * Volatile, like loader, because onStartCommand and onDestroy run on the main thread and
     * cancel whatever instance the worker thread last stored.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcaster;

    // Status is updated on the service thread and can be read by the UI thread
    private volatile PlaylistStatus status;


    /**
     * Set to true when cancelling
     */
    private volatile boolean cancelled;

    // Static data to hold the last playlist loaded or expanded
    private static Playlist loadedPlaylist;

    /**
     * The name passed to IntentService names its worker thread; status starts as UNKNOWN until the
     * first request updates it.
     */
    public Radio93353_PlaylistManager() {
        super("Radio93353_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check so any
     * readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93353_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is not stale. Every other outcome returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), which
     * onHandleIntent then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before loading so the age is measured from the moment the request started.
                long previousTimestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancellation no status is set here, so it stays LOADING unless
                // onHandleIntent's cancel check changes it; a loader error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a request started at 10000 with a loader timestamp of 4000 gives an
                    // age of 6000, which is stale when maxAgeMillis is 5000.
                    long playlistAge = previousTimestamp - loader.timestamp;

                    // A negative age, meaning a timestamp later than the request start, is also
                    // treated as stale; a maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent's
                        // cancellation check and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the same preferences file and key that setStatus writes, so it works
     * without a running service; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the same string as PREFIX. It also serves as the SharedPreferences file name, so
     * readStatus and setStatus must keep using it together.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93353.PlaylistManager.";
    }

    /**
     * Lets other components replace the static playlist that the next expand or save request will
     * use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast; an
     * IOException from save reaches the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Because status is already SAVING when this loader is stored in the field, onDestroy
            // leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that playlist saved
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(intent);

                // Returning here keeps the success path from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to the field for in-process reads and committed synchronously to
     * preferences, so a readStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }

        }
    }


    /**
     * Sends a broadcast to inform the service client that an error has occurred
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must set the error status before calling; the
        // broadcast reports whatever was set last.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stays null until a load, an expand or a setLoadedPlaylist call stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Check if a playlist is currently being expanded
     *
     * @param context context
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these helpers reflect only the last status written to preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A loader is not cancelled while status is SAVING, so a save in progress on the worker thread
     * is left to finish.
     */
    @Override
    public void onDestroy() {
        // Cancel any running operation
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded first, so status queries see the load in progress even before
            // the filename is checked.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent always sends 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Load playlist
            if (filename == null || "".equals(filename)) {
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation, seen through the flag, the loader or the expander, wins over any
                // result. Even a loaded playlist is then neither stored nor broadcast, and
                // CANCELLED_LOADING is sent as an error.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast that playlist Loaded
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored in the static field before the broadcast is sent, so a receiver
                    // calling getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcaster.sendBroadcast(playlistLoadedIntent);
                } else {
                    // Broadcast that playlist not Loaded
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains why no playlist came back, for example STALE or
                    // NOT_FOUND.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcaster.sendBroadcast(playlistNotLoadedIntent);

                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion works on the static playlist left by an earlier load or expand, so a load
            // must complete before this request.
            final Playlist origPlaylist = loadedPlaylist;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = origPlaylist.id;
            // Resource ids default to 0 when an extra is missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the filename is not empty. A null filename still reads
            // the extra, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterOperation = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            // A cancel that arrived before this point stops the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else {
                if (origPlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // The expander takes the original playlist's id and name; its location
                        // fields are copied from the original below.
                        this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    types = res.getStringArray(typesResId);

                            // Migrate details from original playlist to expander
                            expander.directory = origPlaylist.directory;
                            expander.filePrefix = origPlaylist.filePrefix;
                            expander.baseUrl = origPlaylist.baseUrl;
                            expander.extension = origPlaylist.extension;

                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // Cancellation during expansion is checked first, so a playlist built before the
            // cancel took effect is not published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which loadedPlaylist also
                // becomes.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // Broadcast that playlist expanded
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, loadedPlaylist is the expanded playlist, so a later save or
                    // expand works on it.
                    loadedPlaylist = playlist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(playlistExpandedIntent);
                }

                /*
                 * Save the expanded playlist if requested
                 */
                if (saveAfterOperation) {
                    // Saving moves status to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
                    // overwritten here.
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when no playlist was built, for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses the current static playlist; if none is loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Cancel requests are handled here on the main thread, because onHandleIntent runs queued
     * requests one at a time and would see a cancel only after the running request had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Load and expand requests check this flag on the worker thread; the loader and
                // expander are also marked so that a running operation can notice.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent still goes to the superclass and is queued, which is why
        // onHandleIntent has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
