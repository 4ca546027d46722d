/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and can reject it as too old. EXPAND builds a new playlist from the last one plus
 * string-array resources. SAVE writes the last playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so the static status queries give
 * other components the same state; results go out as local broadcasts and, for loads and
 * expansions, to AudioService. EXPAND and SAVE act on the static lastPlaylist, so a LOAD or
 * setLastPlaylist must come first, while CANCEL is acted on in onStartCommand so it can interrupt
 * work in progress.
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
 * A service that is responsible for loading, expanding, and saving the Radio93389 Playlist.
 */
public class Radio93389_PlaylistManager extends IntentService {
    // Intent actions
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93389.PlaylistManager.";
    /**
     * Actions are matched with equals in onHandleIntent and onStartCommand, so a sender must use
     * these exact strings; getActionPrefix exposes the shared prefix.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    // Intent extras
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    /**
     * Read with DEFAULT_MAX_AGE_MILLISECS as the default when absent; zero or less turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    /**
     * Ids of the four string arrays passed to getStringArray during EXPAND; each defaults to 0
     * when its extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND filename is not the empty string; a null filename still
     * reaches savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the status set just before, such as ERROR_SAVING or
     * CANCELLED_LOADING, under BROADCAST_EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
    // Broadcast extras
    private static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX;
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX+"extra.PLAYLIST_ID";
    /**
     * BROADCAST_EXTRA_PREFIX equals EXTRA_PREFIX, so this key is the same string as EXTRA_FILENAME
     * and receivers find the filename under one key in every broadcast.
     */
    private static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX+"extra.FILENAME";
    private static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX+"extra.STATUS";
    // Shared preferences file and key holding the persisted status
    private static final String PLAYLIST_MANAGER_STATUS = "com.pridetia.britishradio.Radio93389.PlaylistManager";
    /**
     * setStatus stores the enum name under this key and readStatus parses it back with valueOf.
     */
    private static final String STATUS = "STATUS";
    // Default maximum age of a stored playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // This holds the most recent playlist.
    private static Playlist lastPlaylist;

    // Sends local broadcasts about the playlist state
    private LocalBroadcastManager mBroadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; while true, a finished LOAD is reported as CANCELLED_LOADING and an
     * EXPAND stops before building.
     */
    private volatile boolean cancelled;

    public Radio93389_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio93389_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, so the saved playlist is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale file, and
     * leaves the reason in status for the broadcast in onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before loading, so age runs from the loader's timestamp to the
                // start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                long age = 0;
                // A cancelled load returns null without changing status; onHandleIntent then
                // reports it through the loader's cancelled state.
                if (! loader.isCancelled()) {
                    if (! loader.hasFailed()) {
                        age = now - loader.timestamp ;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }
                }
                else return playlist;
                // With the default max age of 86400000, a timestamp 30 hours old gives an age of
                // 108000000, which is over the limit, so status becomes STALE and null is
                // returned; a timestamp in the future gives a negative age and is stale too.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // The status of the Playlist Manager is saved to SharedPreferences so it will persist between
    // instantiations of this service and other components.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status is stored; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String sStatus = prefs.getString(STATUS, status.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Sets the playlist that a later EXPAND or SAVE acts on.
     */
    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist, then sets SAVED and broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save is only possible if the file name is valid AND there is a playlist to save.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                mBroadcaster.sendBroadcast(intent);
                // The return keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        status = newStatus;
        // Put the status in shared preferences.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast reads the current status, so callers set the failure status first; the
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }
    static Playlist getLastPlaylist() {return lastPlaylist;}
    /**
     * These checks read the persisted status, not the field, so they work without a reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // super.onCreate sets up the worker thread; mBroadcaster, needed by every broadcast here,
        // is ready before the first intent is handled.
        super.onCreate();
        // Manager for local broadcasts
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so destroying the service does not cancel a
        // write; a load is cancelled by setting its state directly.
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
        // Intents arrive here one by one in the order they were started, so a SAVE or EXPAND
        // queued after a LOAD sees the playlist that load produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    // After loading, any one of three signals discards the result: the cancelled
                    // flag, a cancelled loader, or a cancelled expander from earlier work on this
                    // instance.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Don't offer a loaded or partially loaded playlist when cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result means not found, stale or failed; PLAYLIST_NOT_LOADED
                        // carries the status name so receivers can tell which.
                        if (loadedPlaylist != null) {
                            // Notify listeners that the currently selected playlist has been loaded.
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // A successful load replaces lastPlaylist; a failed one leaves the
                                // previous value in place.
                                lastPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                mBroadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            mBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename skips loading.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the last loaded playlist.
                Playlist basePlaylist = lastPlaylist;
                Playlist expandedPlaylist = null;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (! "".equals(expansionFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expanded playlist keeps the base playlist's id, name,
                            // description, author, category and created values and is filled from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray((descriptionsResId));
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.created = basePlaylist.created;
                                // The build runs on the worker thread and can be stopped by
                                // onStartCommand or onDestroy through expander.cancel, which is
                                // checked right after.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over a result, so a partly built
                    // playlist is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify listeners that the currently selected playlist has been expanded.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same intent after the broadcast and overwrites
                        // EXPANDED with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expansionFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves lastPlaylist as it stands when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the current job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop any running expansion.
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a loader or expander still
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
