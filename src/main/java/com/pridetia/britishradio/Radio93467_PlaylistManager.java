package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists. It reports the
 * outcome of each request through local broadcasts and keeps its current status
 * in shared preferences.
 */
public class Radio93467_PlaylistManager extends IntentService {
    /** Request to load a playlist from a file. */
    private static final String ACTION_LOAD =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.action.LOAD";

    /** Request to expand the loaded playlist using string array resources. */
    private static final String ACTION_EXPAND =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.action.EXPAND";

    /** Request to save the loaded playlist to a file. */
    private static final String ACTION_SAVE =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.action.SAVE";

    /** Request to cancel loading or expanding. */
    private static final String ACTION_CANCEL =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.action.CANCEL";

    /**
     * Name of the playlist file to load from or save to; an absent or empty name makes a load or
     * save fail with an error broadcast.
     */
    private static final String EXTRA_FILENAME =
        "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    /** Maximum age of a playlist file; zero or less disables the check. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Only honoured when a filename is also given; an empty filename turns saving off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource IDs of the string arrays handed to the expander; each defaults to zero when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Notifies that a playlist file has been successfully loaded into memory. */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Notifies that a playlist was not loaded into memory. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Notifies that a request failed or was cancelled. */
    private static final String BROADCAST_ERROR =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.broadcast.ERROR";

    /** Notifies that a playlist was successfully saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Notifies that a playlist was successfully expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.pridetia.britishradio.Radio93467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the id of the playlist in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries the name of the current status in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
        "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /** Preference key of the persisted status. */
    private static final String STATUS = "STATUS";

    /** Sends this Service's broadcasts within the app. */
    private LocalBroadcastManager broadcastManager;

    /** Loads a playlist from a file, or saves one to it. */
    private volatile PlaylistLoader loader;

    /** Expands the entries of a playlist. */
    private volatile PlaylistExpander expander;

    /** Signals a request to cancel loading or expanding a playlist. */
    private volatile boolean cancelled;

    /** Name of the shared preferences holding the status. */
    private static final String PLAYLISTMANAGER_PREFERENCES =
        "com.pridetia.britishradio.Radio93467.PlaylistManager";

    /** Current playlist status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist last loaded or expanded. */
    private static Playlist loadedPlaylist;

    /**
     * IntentService runs one request at a time on its worker thread, so load, expand and save
     * never overlap.
     */
    public Radio93467_PlaylistManager() {
        super("Radio93467_PlaylistManager");
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTION

    /** @return An intent to send to an instance of this Service to load a playlist */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string selects the branch taken in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Radio93467_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check off, so intents built here load a file however old it is,
        // overriding the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename  Name of the file to load the playlist from.
     * @param maxAgeMillis  Maximum age of the file; zero or less disables the check.
     *
     * @return A playlist instance, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A fresh loader per request lets onStartCommand and onDestroy cancel the one now running
        // through this field.
        loader = new PlaylistLoader();

        if (null != loader) {
            try {
                // The time is taken before reading the header, so the age reflects when the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long minTimestamp = loader.timestamp;
                    // A negative age means the file's timestamp lies in the future; with a
                    // positive limit that counts as stale too, e.g. now=1000, timestamp=1500 gives
                    // -500.
                    long playlistAge = (now - minTimestamp);

                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        // A stale file is not read, so the method returns null and a not-loaded
                        // broadcast carries STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before the caller broadcasts, even if a cancel
                        // arrives afterwards.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; reversing the order would
                // report a missing file as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /** Persistent accessor. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN until a status has been persisted at least once.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);

        if (null != sharedPrefs && sharedPrefs.contains(STATUS)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shares the prefix of the action and broadcast names, so receivers can match them all.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93467.PlaylistManager.";
    }

    /**
     * Static, so the playlist survives between requests and is visible to callers without a bound
     * instance.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio93467_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * @return The playlist last loaded or expanded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it answers even when this Service is not running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return True if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // SAVING

    /** Saves a playlist to a file and broadcasts the outcome. */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;

        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            // Status is persisted before writing, so isSavingOrExpanding reports true while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (result) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
            }
        }

        // Covers both a bad argument and a failed write; in both cases the error broadcast carries
        // ERROR_SAVING.
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    //
    // SERVICE LIFECYCLE

    /** @see android.app.Service#onCreate() */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     *
     * Cancels any loading or expanding still under way.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half written.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            // Both a started and a running expansion are cancelled.
            expander.cancel();
        }

        super.onDestroy();
    }

    /** @see android.app.IntentService#onHandleIntent(android.content.Intent) */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default age of one day.
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24l * 3600l * 1000l);
                Playlist playlist = null;

                if (null != filename && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel during a successful load still yields
                // CANCELLED_LOADING and no loaded broadcast.
                if (cancelled
                    || ((null != loader) && loader.isCancelled())
                    || ((null != expander) && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers that call getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = playlist;

                        // Result data for the broadcast.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast the not-loaded action.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Result data for the broadcast.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist held from the last load or expansion; without
                // one it fails at once.
                Playlist playlist = loadedPlaylist;

                String playlistId = null;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                } else {
                    playlistId = playlist.id;
                }

                // Resource IDs of the string arrays describing the tracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename is not caught here; savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A cancel received before this request started stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    expandedPlaylist = null;
                    return;
                } else if (null == playlist) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();

                    if (null == resources) {
                        expandedPlaylist = null;
                    } else {
                        expander = new PlaylistExpander(playlist.id, playlist.title);

                        if (null == expander) {
                            expandedPlaylist = null;
                        } else {
                            // A zero or unknown resource ID makes getStringArray throw rather than
                            // return an empty array.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;

                            expandedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins over a result, so a cancelled expansion is never stored or
                // saved.
                if (((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        Intent intentReply = new Intent();
                        intentReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentReply.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the held playlist, so later saves and expansions use the
                        // expanded one.
                        loadedPlaylist = expandedPlaylist;

                        // Result data for the broadcast.
                        intentReply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentReply);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs on the same request, so its status follows EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The held playlist may be null, which savePlaylist reports as ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread while
        // onHandleIntent is busy; queued behind the current request it would come too late.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so requests later handled by this instance are also
            // reported as cancelled.
            cancelled = true;

            if (null != loader) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        // Passing every intent on also queues the cancel request, whose branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // STATUS & ERROR BROADCASTING

    /** Persistent mutator. */
    private void setStatus(PlaylistStatus status) {
        // Kept in memory for onDestroy and broadcasts, and persisted so the static getters can
        // read it.
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(
            PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);

        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (null != editor) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a status read straight after sees the new value.
                editor.commit();
            }
        }
    }

    /** Note: all error broadcasts pass though this method. */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from the status persisted just before this call.
        intentError.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }

        // Optional: absent when there is no playlist to name.
        if (null != playlistId) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentError);
    }
}
