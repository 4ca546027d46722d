/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast whose action starts with getActionPrefix(). onHandleIntent dispatches the
 * LOAD, EXPAND and SAVE actions: loading and saving go through loadPlaylist and savePlaylist,
 * which keep their Playlist.PlaylistLoader in storage, while expansion builds a
 * Playlist.PlaylistExpander from four resource string arrays. EXPAND and SAVE work on the static
 * currentPlaylist, so a LOAD must have succeeded, or setCurrentPlaylist been called, before they
 * can succeed. setStatus writes every status change to private SharedPreferences, so other
 * components can poll it through readStatus. A CANCEL action is caught in onStartCommand on the
 * main thread, where it marks the running loader and expander as cancelled.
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

public class Radio93410_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error broadcast goes through it, so only receivers
     * registered with LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, so it is
     * volatile; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader from the latest load or save, replaced on each call, kept as a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives this instance, which IntentService destroys once its queue is empty;
     * EXPAND and SAVE read it and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent and never reset, so any later intent handled by the same instance
     * also reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio93410_PlaylistManager() {
        super("Radio93410_PlaylistManager");
    }

    /**
     * Callers append "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL" for
     * commands, and "broadcast." names to match the intents this service sends.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93410.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which disables the staleness check in loadPlaylist; an intent without
     * that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio93410_PlaylistManager.class);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads the persisted status rather than the field, so the answer holds even when no instance
     * of the service is running.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus (context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key; a stored string that names
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and key must match those in setStatus, or this always reads UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences("com.pridetia.britishradio.Radio93410.PlaylistManager", Radio93410_PlaylistManager.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf (settings.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not flagged, so only a pending or running load is cancelled
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels any pending loader
                // or expander again.
                stopSelf();
            }
        }
        // Every intent is queued for onHandleIntent, CANCEL included; there it matches no branch
        // and does nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so readStatus shows loading
                // straight away.
                setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename never reaches loadPlaylist; the error broadcast omits
                // the FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through the ERROR broadcast rather than
                    // PLAYLIST_NOT_LOADED; the expander checked here can only be one left from an
                    // earlier EXPAND.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist == null) {
                        // The STATUS extra carries the reason loadPlaylist recorded: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent loadFailIntent = new Intent();
                        loadFailIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                        loadFailIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast (loadFailIntent);
                        return;
                    }
                }
                if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast (loadIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The field is read once, so expansion works on this playlist even if another
                // thread replaces currentPlaylist meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistID = original.id;
                    // A missing resource id extra becomes 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePath = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set; a null path passes the empty-string
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !("".equals(savePath)) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before resources are read, so a cancel that arrived earlier skips
                    // the expansion work entirely.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the original, and the next
                            // lines copy title, creator, description and image URL, so the
                            // expanded playlist keeps the original's metadata.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.title = original.title;
                                expander.creator = original.creator;
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, because onStartCommand may cancel
                    // the expander while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (playlist != null) {
                        // AudioService is told before currentPlaylist is replaced and the EXPANDED
                        // broadcast goes out.
                        setStatus (PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast (expandedIntent);
                        }
                        // The save runs after the broadcast, so status then moves on to SAVING and
                        // ends at SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, savePath);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * commit writes synchronously, which is acceptable on the worker thread and means readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.pridetia.britishradio.Radio93410.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the reason from the STATUS extra; FILENAME and PLAYLIST_ID are added only
     * when they are non-null.
     */
    private void broadcastError (String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcaster.sendBroadcast (intent);
    }

    /**
     * Returns null on every failure after recording NOT_FOUND, STALE or ERROR_LOADING; on
     * cancellation it leaves the status alone, and onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                storage.load (this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (!storage.isCancelled()) {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, a max age of 86400000 and a timestamp saved 90000000 ms before now
                // give an age above the limit, so the result is STALE; a timestamp in the future
                // gives a negative age, which is also treated as stale.
                long playlistAge = now - storage.timestamp;
                // A max age of 0 disables the staleness check
                if (maxAgeMillisecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // A playlist is built only after the failure and age checks pass, and AudioService
                // is notified only for FRESH loads.
                playlist = storage.createPlaylist (this);
                setStatus (PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            // SAVING is set before storage is replaced, so a concurrent onDestroy sees SAVING and
            // leaves the saving loader uncancelled.
            setStatus (PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            else {
                try {
                    storage.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast (savedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
    }

}
