/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, choosing the job by
 * intent action in onHandleIntent and reporting each outcome through LocalBroadcastManager. Every
 * step records its progress with setStatus, which keeps it in the status field and also persists
 * it under the STATUS key of the PREFIX preferences, so the static isExpanding-style helpers can
 * query it from any component. The static lastPlaylist links the jobs: load and expand write it on
 * success, and both expand and save read it, so a load or setLastPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread, which flags and stops the current
 * loader or expander while a job runs on the worker thread.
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
 * Handles loading, saving and expanding of playlists in the background.
 * Each task runs from the onHandleIntent() method of this IntentService and reports
 * its result through local broadcasts. Running tasks can be cancelled with ACTION_CANCEL.
 **/
public class Radio93293_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; expand and save start from it, and it is
     * replaced only after a successful load or expand or by setLastPlaylist.
     */
    static private Playlist lastPlaylist;                       //reference to last
    // successfully loaded or expanded Playlist

    static private final String PREFIX = "com.pridetia.britishradio.Radio93293.PlaylistManager";

    static final private String ACTION_PREFIX = PREFIX + ".action";
    static final private String BROADCAST_PREFIX = PREFIX + ".broadcast";
    /**
     * Extra keys use their own prefix rather than PREFIX, so senders must use these constants
     * instead of building keys themselves.
     */
    static final private String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager" + ".extra";

    static final private String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    static final private String ACTION_LOAD = ACTION_PREFIX + ".LOAD";

    static final private String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

    static final private String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";

    static final private String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "" +
            ".PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            ".PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    static final private String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "" +
            ".DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // broadcast this when loading, saving or expanding fails
    static final private String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Key inside the PREFIX preferences file holding the PlaylistStatus name last written by
     * setStatus.
     */
    static final private String STATUS = "STATUS";

    //track status and allow loader to be cancelled
    private volatile PlaylistStatus            status   = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean                   cancelled;
    private       LocalBroadcastManager     broadcastManager;
    
    //default duration before playlist loaded from file becomes stale
    static          final private long           PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;            //24
    // hours

    public Radio93293_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio93293_PlaylistManager");
    }

    /**
     * Because the max age is set explicitly to 0, the PLAYLIST_MAX_AGE default never applies to
     * intents built here and a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93293_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);           //zero disables the age check
        return intent;
    }

    /**
     * Returns the playlist or null; on null the status says why (STALE, NOT_FOUND or
     * ERROR_LOADING), while a cancelled load sets nothing and leaves the LOADING status set by the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age, which is also rejected unless maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {                                    //playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance; it
     * is UNKNOWN when nothing was ever written, and a stored name that matches no constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name
                    ()));
        }
        return status;
    }

    static public String getPrefix() {
        return PREFIX + ".";
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio93293_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success ends in SAVED plus a broadcast carrying the filename. The new
     * loader replaces the loader field, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers check the persisted status, which stays as last written until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //called when PlaylistManager is first created before anything can be done with it
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //called when PlaylistManager is destroyed
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time on its worker thread, so jobs never
        // overlap here.
        if (intent != null) {
            Playlist p = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the null check, so a cancel that arrives after
                    // loading finished still reports CANCELLED_LOADING and sends no loaded
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so a receiver that then sends an expand or
                            // save intent works on this playlist.
                            lastPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries the status so receivers can tell a stale file from a missing or
                        // unreadable one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the last loaded playlist; without one it ends below with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist base = lastPlaylist;
                String basePlaylistId = null;
                if (base != null) {
                    basePlaylistId = base.id;
                    // The caller must supply all four array IDs; a missing one defaults to 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true; savePlaylist then
                    // rejects it, and the status ends as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Copies the playback state so the expanded playlist keeps the
                                // same track, position, repeat and shuffle.
                                expander.currentTrack = base.currentTrack;
                                expander.repeat = base.repeat;
                                expander.shuffle = base.shuffle;
                                expander.position = base.position;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand() is reported against the base playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the new playlist p, not the old base.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later save intent stores the expanded
                            // version.
                            lastPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        //if we've been told to save the playlist too, do so
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // persisted status ends as the save result, not EXPANDED.
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist base = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(base, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a job already
        // running on the worker thread. The queued cancel intent itself does nothing in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, so onDestroy repeats the cancellation for anything still
            // pending or running.
            stopSelf();
        }
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }

}
