/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a saved file through
 * Playlist.PlaylistLoader and checks its age. An EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander. A SAVE writes the cached playlist back
 * to a file. The static currentPlaylist links these steps: a load or setCurrentPlaylist must fill
 * it before an expand, and an expand replaces it before a save. Each status goes into a volatile
 * field and into SharedPreferences, so the static helpers can read it from other components.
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
 * Instance fields live only as long as this service instance, while currentPlaylist is static and
 * outlives it.
 */
public class Radio93390_PlaylistManager extends IntentService {

    /**
     * Preferences file holding just the last status name under KEY_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93390.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions, all starting with the prefix that getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93390.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93390.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93390.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93390.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, sent through LocalBroadcastManager so that only receivers in this app
     * process get them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without Radio93390, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the maximum age when a LOAD intent
     * carries no age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * A cached playlist to be loaded/expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call; every broadcast in this
     * class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns it on the worker thread, while onStartCommand and
     * onDestroy read it on the main thread to cancel; savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same cross-thread cancellation as loader; a previous EXPAND's expander
     * stays here and is checked again by later LOADs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and not cleared anywhere in this class, so it
     * blocks every later load and expand in this instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Max age 0 switches off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. On null the status gives the reason (STALE, NOT_FOUND or
     * ERROR_LOADING), except after cancellation, where no status is set and onHandleIntent checks
     * loader.isCancelled instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so the time spent reading the file does not count toward the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day default: a timestamp 90,000,000 ms earlier gives an
                    // age above 86,400,000 and STALE; a timestamp 5,000 ms ahead gives -5,000,
                    // which is also STALE.
                    long millisSinceLoaded = currentTimeMillis - loader.timestamp;

                    // A maxAgeMilliSecs of zero or less disables the age check. Otherwise,
                    // reject a playlist that is too old or dated in the future.
                    if (maxAgeMilliSecs > 0L && (millisSinceLoaded < 0
                            || millisSinceLoaded > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only an accepted file becomes a Playlist, and AudioService hears of it
                        // before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report a missing file as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs only a context, so any component can read the status last persisted by setStatus; it
     * is UNKNOWN if none was ever stored. A stored string that names no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Matches every ACTION_ constant above, request and broadcast alike.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93390.PlaylistManager.";
    }

    /**
     * Set the playlist to be loaded/expanded. This can be used to set
     * a newly-created playlist so that it can be expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Not checked; null makes the next EXPAND end in ERROR_EXPANDING and the next SAVE in
        // ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * Wraps pl in a new PlaylistLoader and writes it to filename. On success it broadcasts
     * PLAYLIST_SAVED; on bad input or IOException it broadcasts ERROR carrying the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set before the loader field is replaced, so onDestroy, which skips cancellation
            // while SAVING, leaves this write running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners, if any.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }


    /**
     * The field is updated first. commit then blocks until the preferences are written, unlike
     * apply, so a readStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service's Context is attached
        // only by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there's a loader, and if it's loading/decoding, request cancellation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
            // The state field is written directly. While status is SAVING this is skipped, so an
            // active save continues.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If there's an expander, and if it's expanding, request cancellation.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // super runs last, after the cancellation requests, because IntentService's onDestroy
        // quits the worker's looper.
        super.onDestroy();
    }


    /**
     * Runs on the worker thread, taking intents one at a time in arrival order, and dispatches on
     * the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age, in milliseconds, of the saved playlist. Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A missing or empty filename fails before any file access, and the ERROR
                // broadcast carries no filename for a null one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any cancel signal wins over a result: the service-wide flag, the loader's
                    // state, or an expander left from an earlier EXPAND in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // cache the Playlist
                            if (playlist != null) {

                                // Notify listeners, if any.
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The cache changes only on success, so a failed load leaves the
                                // previous currentPlaylist for EXPAND or SAVE.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Sends the reason set by loadPlaylist, e.g. STALE for an over-age
                            // file or NOT_FOUND for a missing one.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // A playlist that did load is dropped here and not cached, although
                        // loadPlaylist has already passed it to AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } // ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Works on a snapshot of the static cache, so a setCurrentPlaylist from the main
                // thread during this run does not change it.
                Playlist pl = currentPlaylist;
                String playlistID = null;
                if (pl != null) {
                    playlistID = pl.id;
                }
                int filesResourceID = 0;
                int titlesResourceID = 0;
                int descriptionsResourceID = 0;
                int trackTypesResourceID = 0;
                String filename = null;

                boolean saveAfterExpand = false;

                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // Each ID defaults to 0 when absent, so callers pass all four; the four arrays
                    // go to expand together.
                    filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can still be requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        saveAfterExpand = true;
                    }
                }

                // A CANCEL that came earlier stops the expand before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the cached playlist's id and name, and the next
                        // lines copy description, image, creator and category onto the expander.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceID);
                            String[] titles = resources.getStringArray(titlesResourceID);
                            String[] descriptions = resources.getStringArray(descriptionsResourceID);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                            expander.description = pl.description;
                            expander.image = pl.image;
                            expander.creator = pl.creator;
                            expander.category = pl.category;

                            // All expansion work runs synchronously on this worker thread, so a
                            // cancel arrives through the expander while this call is running.
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expand because onStartCommand or onDestroy can cancel the expander
                // from the main thread while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the cache and the broadcast all use the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify listeners, if any.
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // cache the expanded playlist
                        currentPlaylist = playlist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // Runs after the broadcast, so listeners get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or ERROR, and the final status is SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when no playlist was built, for instance when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                // Always saves the cached playlist, never one from the intent; with nothing
                // cached, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } // ACTION_SAVE
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting behind queued work. super still queues the intent for onHandleIntent, where CANCEL
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If there's a loader, request cancellation.
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If there's an expander, request cancellation.
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats its own cancellation
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playListId) {
        // Notify listeners, if any.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The name labels the IntentService worker thread.
     */
    public Radio93390_PlaylistManager() {
        super("Radio93390_PlaylistManager");
    }
}
