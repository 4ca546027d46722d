/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts that stay inside the app's process. Each step
 * records a PlaylistStatus twice: in a volatile field and in a private SharedPreferences file, so
 * the static is...() helpers can read the latest status without a service instance. A successful
 * load or expansion notifies AudioService and replaces the static currentPlaylist. An expansion
 * always starts from whatever currentPlaylist holds, so a load or setCurrentPlaylist must have set
 * it first. Cancel requests are caught in onStartCommand on the main thread, which sets flags that
 * the worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Radio93292_PlaylistManager extends IntentService {
    /**
     * Shared root for every action and broadcast name; with its trailing dot removed it also names
     * the preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93292.PlaylistManager.";

    /*
     * Intent-actions for requests.
     */
    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel is acted on in onStartCommand before the intent is queued; when the intent later
     * reaches onHandleIntent, nothing is done with it.
     */
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    /*
     * Intent-action for broadcasts.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load attempt ends without a playlist; EXTRA_STATUS gives the reason, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for rejected, cancelled or failed requests; it carries EXTRA_STATUS and, when known,
     * the filename and the playlist id.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /*
     * Intent extras for requests.
     */
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays passed to PlaylistExpander.expand.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Intent extras for broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the name() of the service status at the moment of sending.
     */
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it, so after a cancel every later load or expand on this
     * instance ends as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;


    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public Radio93292_PlaylistManager() {
        super("Radio93292_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check, so a saved playlist at that filename is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93292_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context even when the
     * service is not running; the value may be left over from an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored text must be a
     * PlaylistStatus name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus statusSaved = PlaylistStatus.UNKNOWN;
        // Same file name as in setStatus: ACTION_PREFIX with its trailing dot removed.
        SharedPreferences pref = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusStr = pref.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            statusSaved = PlaylistStatus.valueOf(statusStr);
        }
        return statusSaved;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left running; otherwise a loading or saving
        // loader is stopped by marking it cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Any expansion that is pending or running is cancelled, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A load needs a non-empty filename, otherwise it fails with ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
                // extra is absent; createLoadIntent always sends 0.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // milliseconds

                Playlist loadedPlaylist = null;
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // turns any outcome, even a loaded playlist, into CANCELLED_LOADING; an
                    // expander left cancelled by an earlier request counts too.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // A null result carries the status that loadPlaylist set, for example
                // ERROR_LOADING after a failed loader, or STALE.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Broadcast playlist was loaded
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only on success, so the previous playlist stays current after
                        // any failed load.
                        currentPlaylist = loadedPlaylist;

                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Broadcast playlist was not loaded
                    final Intent broadcast = new Intent();
                    // This is not an error broadcast; receivers read EXTRA_STATUS to tell a stale
                    // file from a missing or unreadable one.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist, the request fails with ERROR_EXPANDING and an error
                // broadcast that has neither filename nor id.
                final Playlist prePlaylist = currentPlaylist;
                if (prePlaylist != null) {
                    final String playlistId = prePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylist.id);
                        return;
                    }
                    else if (prePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // from the main thread can reach it; the metadata is copied from the
                            // current playlist.
                            expander = new Playlist.PlaylistExpander(prePlaylist.id, prePlaylist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = prePlaylist.description;
                                expander.category = prePlaylist.category;
                                expander.region = prePlaylist.region;
                                expander.artwork = prePlaylist.artwork;

                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand throws away any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and before the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast playlist was expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        /*
                         * Check if the playlist needs to be saved.
                         */
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED before
                            // SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and the filename itself.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the built playlist only when the loader succeeds and the file is fresh enough.
     * Otherwise it returns null with the status set, except after a cancel, where LOADING is left
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;

        /*
         * Load the playlist metadata and files.
         */
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;

            try {
                final long startLoadTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancel leaves the status alone; a plain failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long lastSaveOrExpansionTime = loader.timestamp;
                // Worked example with max age 86,400,000 ms: a load starting at 100,000,000 on a
                // playlist stamped 50,000,000 gives an age of 50,000,000, which is within the
                // limit, so FRESH. A timestamp later than the start time gives a negative age and
                // counts as STALE.
                final long timeSinceSaveOrExpansion = startLoadTime - lastSaveOrExpansionTime;

                if (maxPlaylistAgeMillisecs <= 0 || (timeSinceSaveOrExpansion >= 0 && timeSinceSaveOrExpansion <= maxPlaylistAgeMillisecs)) {
                    /*
                     * Build the Playlist object now.
                     */
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else {
                    newStatus = PlaylistStatus.STALE;
                }
            }
            catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, or a missing file would be
                // reported as ERROR_LOADING instead of NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only with STALE, NOT_FOUND or ERROR_LOADING.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts SAVED. It sets ERROR_SAVING and
     * broadcasts an error when the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        /*
         * Initialize the loader with the new playlist and save it to
         * the given filename.
         */
        loader = new Playlist.PlaylistLoader(playlist);
        // Replacing the loader field means a later cancel acts on this save loader, while
        // onDestroy skips it as long as the status is SAVING.
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers that call getStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);

                /*
                 * Notify the broadcaster the playlist was saved.
                 */
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker may still be busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Quit the loading/expansion thread(s).
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the service stops, onDestroy cancels any expansion still pending or
                // running.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus called right afterwards returns the
                // new value.
                ed.commit();
            }
        }
    }

    /**
     * Uses the current status field as the reason, so callers set the status first; the filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }
}
