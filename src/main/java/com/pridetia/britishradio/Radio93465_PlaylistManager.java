/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to private
 * SharedPreferences through setStatus, so other components can check progress with readStatus and
 * the is* helpers without binding to the service. The static currentPlaylist links the actions: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. EXPAND and SAVE therefore
 * depend on an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, so it can reach a loader or expander that is still running.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Radio93465_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result, saved and error broadcast goes through it, so broadcasts stay
     * inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so a loaded playlist outlives this service instance, which stops once its queue is
     * empty; onHandleIntent and the static accessors both read and replace it.
     */
    private static Playlist currentPlaylist;

    public Radio93465_PlaylistManager() {
        super("Radio93465_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * begin with a different prefix.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93465.PlaylistManager.";
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check only runs when
     * maxAge > 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.pridetia.britishradio.Radio93465.PlaylistManager.action.LOAD", null, context, Radio93465_PlaylistManager.class);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN until setStatus has stored something, and otherwise maps the stored enum
     * name back to a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93465.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus actual = readStatus(context);
        return actual == PlaylistStatus.LOADING || actual == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus actual = readStatus(context);
        return actual == PlaylistStatus.SAVING || actual == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93465.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is running, because savePlaylist stores the loader
        // that holds the playlist being written in this same field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93465.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the filename is checked, so isLoadingOrExpanding
                // becomes true as soon as a LOAD starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a null result
                // covers stale, missing, failed and cancelled loads.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because CANCEL arrives on another thread while loading is
                // in progress; a result built before the cancel took effect is dropped here.
                if (cancelled ||
                        ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.pridetia.britishradio.Radio93465.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
                else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.pridetia.britishradio.Radio93465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use this status name to tell a stale file from a missing or
                    // unreadable one, since all three give a null playlist.
                    notLoaded.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if ("com.pridetia.britishradio.Radio93465.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose IDs come from the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = this.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveOnExpand = false;
                final String playlistId = playlist.id;

                final int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // A null filename also passes this check, since equals("") is false for null;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveOnExpand = intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist resultPlaylist = null;
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it; the
                        // loop copies the current playlist's metadata onto it before it builds.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.source = playlist.source;
                            expander.category = playlist.category;
                            expander.version = playlist.version;

                            resultPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even when build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent resultExpanded = new Intent();
                        resultExpanded.setAction("com.pridetia.britishradio.Radio93465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        resultExpanded.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                        broadcastManager.sendBroadcast(resultExpanded);
                    }
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveOnExpand) {
                        savePlaylist(resultPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.pridetia.britishradio.Radio93465.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // savePlaylist handles a null currentPlaylist or a missing filename by setting
                // ERROR_SAVING and broadcasting an error.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pridetia.britishradio.Radio93465.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand() has already cancelled the task and stopped the service
            }
        }
    }

    /**
     * The file's age is now minus loader.timestamp. With maxAge 86400000 and a timestamp 25 hours
     * old, age is 90000000 > maxAge, so the status is STALE and null is returned. A timestamp in
     * the future gives a negative age and is also stale. A cancelled load that did not fail leaves
     * the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the time the load takes is not counted in the age.
                Date today = new Date();
                long age = 0L;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = today.getTime() - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the loader field; while the status is
     * SAVING, onDestroy leaves it uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction("com.pridetia.britishradio.Radio93465.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so by the time a broadcast follows, readStatus in a receiver
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.pridetia.britishradio.Radio93465.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first; the filename and
     * playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.pridetia.britishradio.Radio93465.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
