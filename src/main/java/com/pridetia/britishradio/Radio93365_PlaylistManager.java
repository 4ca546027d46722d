/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Progress is kept in
 * a PlaylistStatus field that setStatus also commits to private SharedPreferences, so the static
 * readStatus helpers can query it from other components without a service instance. The last
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE act on, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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
 * An {@link IntentService} subclass to manage playlists on a worker thread.
 * Supports loading and saving playlists and expanding playlists from string array resources.
 * Set the new playlist in the audio service and broadcast when done.
 * On cancellation, sets status to cancelled and broadcasts an error.
 */
public class Radio93365_PlaylistManager extends IntentService {

    /* The action prefix
     */
    private final static String ACTION = getActionPrefix();

    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93365.PlaylistManager.";
    }

    /* The command extras (action parameters)
     */
    private static final String EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.";
    private static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String FILENAME = EXTRA + "FILENAME";
    private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA + "STATUS";

    /* The action broadcasts and commands
     */
    private static final String SAVE = ACTION + "action.SAVE";
    private static final String BROADCAST = ACTION + "broadcast.";
    private static final String EXPAND = ACTION + "action.EXPAND";
    private static final String LOAD = ACTION + "action.LOAD";
    private static final String CANCEL = ACTION + "action.CANCEL";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    /**
     * ERROR broadcasts always carry STATUS, which is the status at send time, plus FILENAME or
     * PLAYLIST_ID when the caller knows them.
     */
    private static final String ERROR = BROADCAST + "ERROR";

    /**
     * Created in onCreate; every broadcast goes through it, so results stay within this app's
     * process.
     */
    private LocalBroadcastManager lbcm;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and flag them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; broadcastError and the PLAYLIST_NOT_LOADED reply read this
     * field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every later LOAD or
     * EXPAND handled by the same instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist; // Static to persist after this service instance has been destroyed

    /**
     * Create an intent to load a playlist synchronously.
     */
    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio93365_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
        // its timestamp; without this extra onHandleIntent falls back to one day.
        intent.putExtra(EXTRA+"MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist from a file and set the status.
     * Returns null if the playlist is stale, the load did not complete or an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return playlist;
        }
        try {
            // Taken before loading so the age is measured against when the request began.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status, so the caller's
            // cancellation check sets it; a failed load sets ERROR_LOADING.
            if(loader.isCancelled() || loader.hasFailed()) {
                // Load was cancelled or did not complete
                if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            PlaylistStatus status = PlaylistStatus.FRESH;
            // With maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before startTime gives
            // diff 90,000,000 > maxAge, so STALE; a timestamp after startTime gives a negative
            // diff and is also STALE.
            long diff = startTime - loader.timestamp;
            if(maxAge > 0 && (diff < 0 || diff > maxAge)) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return playlist;
            }
            // Only a fresh, complete load reaches here; the audio service is told before
            // onHandleIntent publishes the playlist as current and broadcasts PLAYLIST_LOADED.
            playlist = loader.createPlaylist(this);
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file is reported as
            // NOT_FOUND rather than ERROR_LOADING; in both catches the playlist stays null and the
            // caller sends PLAYLIST_NOT_LOADED with this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the current status of the service.
     *
     * @see PlaylistStatus
     */
    /*package*/ static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, and the stored value is an enum
        // name, so valueOf maps it back; with no stored value the result is UNKNOWN.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.pridetia.britishradio.Radio93365.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the current playlist before expanding etc in a background thread
     *
     * @param playlist
     */
    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // Must be called before sending EXPAND, which ends in ERROR_EXPANDING when this is null; a
        // later successful LOAD or EXPAND replaces it.
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, while a null playlist, a null or empty filename or an IOException all fall
     * through to ERROR_SAVING and an ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save, reported as an error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the result locally
                Intent result = new Intent();
                result.setAction(Radio93365_PlaylistManager.PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(FILENAME, filename);
                lbcm.sendBroadcast(result);

                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first for this instance, then commits synchronously so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93365.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error. Typically called on a worker thread.
     */
    private void broadcastError(String filename, String id) {
        Intent result = new Intent();
        result.setAction(Radio93365_PlaylistManager.ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(STATUS, status.name());
        if(filename != null) {
            result.putExtra(FILENAME, filename);
        }
        if(id != null) {
            result.putExtra(PLAYLIST_ID, id);
        }

        // Broadcast the result locally
        lbcm.sendBroadcast(result);
    }

    /**
     * Get the current playlist
     */
    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the service is currently expanding a playlist.
     */
    /*package*/ static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the service is currently loading/expanding a playlist.
     */
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        if(status != null &&
                (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the service is currently saving/expanding a playlist.
     */
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        if(status != null &&
                (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    public Radio93365_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio93365_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lbcm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one by one, so a CANCEL waiting in the
        // queue would arrive only after the work it should stop; checking here on the main thread
        // reaches the running loader and expander at once.
        if(intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is also queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left unchanged, so a save in progress is not
        // marked cancelled when the service is destroyed; a loader that is loading is flagged.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {

                // Set first so isLoadingOrExpanding reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, when the intent has no
                // max age; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA+"MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                // Checked after loading because a cancel can arrive mid-load; it overrides
                // whatever status loadPlaylist set and sends ERROR instead of a load result.
                if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Treat as an error so as not to take further action
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {

                    // Broadcast the result locally
                    if(playlist != null) {
                        Intent result = new Intent();
                        result.setAction(Radio93365_PlaylistManager.PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(FILENAME, filename);
                        result.putExtra(PLAYLIST_ID, playlist.id);
                        lbcm.sendBroadcast(result);
                    }
                } else {
                    Intent result = new Intent();
                    result.setAction(Radio93365_PlaylistManager.PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    result.putExtra(STATUS, status.name());
                    result.putExtra(FILENAME, filename);

                    // Broadcast the result locally
                    lbcm.sendBroadcast(result);
                }
            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, not on data in the intent, so a
                // LOAD or setCurrentPlaylist must happen first.
                Playlist playlist = Radio93365_PlaylistManager.getCurrentPlaylist();
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist result = null;
                String playlistId = playlist.id;
                // Each of the four ids must name a string array resource; an absent extra gives 0,
                // which is not a valid resource id.
                int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String outputFilename = intent.getStringExtra(FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(outputFilename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before this point stops the request before any resources are
                // read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Cancelled before expanding, so nothing is expanded or reported after this.
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Expand and optionally save playlist locally
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Transfer the parameters to the expander
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a built result, so an expansion cancelled mid-way is
                // never handed to the audio service.
                if((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the playlist to the audio service and broadcast the result
                    AudioService.onPlaylistExpanded(result);

                    if(result != null) {
                        Intent intentResult = new Intent();
                        intentResult.setAction(Radio93365_PlaylistManager.PLAYLIST_EXPANDED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist so a later SAVE writes the expanded
                        // version.
                        currentPlaylist = result;
                        intentResult.putExtra(PLAYLIST_ID, result.id);
                        lbcm.sendBroadcast(intentResult);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the PLAYLIST_EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        savePlaylist(result, outputFilename);
                    }

                } else {
                    // Reached when resources were unavailable or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {

                // Save the in-memory playlist
                setStatus(PlaylistStatus.SAVING);
                String outputFilename = intent.getStringExtra(FILENAME);
                // Writes whatever playlist is current, from the last load, expansion or
                // setCurrentPlaylist; a null one is reported as ERROR_SAVING.
                savePlaylist(Radio93365_PlaylistManager.getCurrentPlaylist(), outputFilename);

            } else if (CANCEL.equals(action)) {

                // Handled in onStartCommand()
            }
        }
    }
}
