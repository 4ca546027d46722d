/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file and
 * checks its age. ACTION_EXPAND builds a new playlist from four resource string arrays.
 * ACTION_SAVE writes the current playlist to a file. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and in private SharedPreferences, so the
 * static helpers can read it from any context. Results reach clients as local broadcasts, and
 * loads and expands are also reported to AudioService. EXPAND and SAVE work on the shared static
 * currentPlaylist, so a load or setCurrentPlaylist must come first. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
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
 * Service to handle loading, saving and expanding of the playlist.
 */
public class Radio93375_PlaylistManager extends IntentService {
    /**
     * Loader used by the most recent load or save. It is volatile because onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander created by the most recent ACTION_EXPAND. The main thread cancels it in the same
     * way as the loader.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a cancel intent and never cleared in this class. Load and expand both check it, so
     * later intents handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. A successful load or expand replaces it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by this instance. broadcastError and the NOT_LOADED broadcast send its name,
     * so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio93375_PlaylistManager() {
        super("Radio93375_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other classes provide the playlist that ACTION_EXPAND and ACTION_SAVE work on, without
     * a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status stored in preferences, not the instance field, so it needs no reference to
     * a running service. For example, it returns true while a load is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preference file and key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(SERVICE_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String strResult = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(strResult);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left to finish. Otherwise a loader that is loading or saving is marked
     * CANCELLED. A running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // allow save to complete
        if (status != PlaylistStatus.SAVING) {
            // abort a load
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // abort an expand
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // load the playlist
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to ONE_DAY, which is 86,400,000 ms. createLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                long longInterval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                String playlistId = null;
                Playlist loadedPlaylist = null;
                // A null or empty file name skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, longInterval);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Checked after loading, because a cancel can arrive on the main thread during the
                // read. Cancelled loads return null and leave the status at LOADING, and this
                // check replaces it with CANCELLED_LOADING. A cancelled expander from an earlier
                // intent also makes this load report as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    // send update to clients
                    if (loadedPlaylist != null) {
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees the loaded one.
                        playlistId = loadedPlaylist.id;
                        Intent msg = new Intent();
                        msg.setAction(ACTION_BROADCAST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // save this playlist
                        currentPlaylist = loadedPlaylist;

                        // include the filename
                        msg.putExtra(EXTRA_FILENAME, fileName);

                        // include the playlist id
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);

                        // broadcast the intent
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // Sent instead of an error broadcast when loadPlaylist returned null and
                    // nothing was cancelled. It carries no playlist id.
                    Intent msg = new Intent();
                    msg.setAction(ACTION_BROADCAST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // expand the playlist
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four array resource ids must be supplied. A missing extra defaults to 0,
                    // which getStringArray cannot resolve.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a name that is not empty. A null name
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled aborts the expand
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander is created for each expand and stored in the field,
                            // so onStartCommand and onDestroy can cancel it while it runs.
                            builder = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (builder != null) {

                                String[] itemFilesArray = res.getStringArray(filesArrayId);
                                String[] itemTitlesArray = res.getStringArray(titlesArrayId);
                                String[] itemDescriptionsArray = res.getStringArray(descriptionsArrayId);
                                String[] itemTypesArray = res.getStringArray(typesArrayId);

                                // The base URL, description, title and type of the current
                                // playlist are copied onto the expander before expand is called.
                                builder.baseUrl = currentPlaylist.baseUrl;
                                builder.baseDescription = currentPlaylist.baseDescription;
                                builder.baseTitle = currentPlaylist.baseTitle;
                                builder.baseType = currentPlaylist.baseType;

                                // Runs synchronously on the worker thread. A cancel that arrives
                                // during this call is caught by the isCancelled check below.
                                expandedPlaylist =
                                        builder.expand(
                                                itemFilesArray,
                                                itemTitlesArray,
                                                itemDescriptionsArray,
                                                itemTypesArray)
                                                .build();
                            }
                        }
                    }

                    // The playlistId captured before expanding goes into the error, so it names
                    // the playlist that was being expanded.
                    if (builder != null && builder.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // AudioService hears of the result before clients get the broadcast and before
                    // any save starts.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify overall controller that the playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // send update to clients
                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces currentPlaylist, so a later
                            // ACTION_SAVE writes the expanded version.
                            playlistId = expandedPlaylist.id;
                            Intent msg = new Intent();
                            msg.setAction(ACTION_BROADCAST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // save this playlist
                            currentPlaylist = expandedPlaylist;

                            // include the playlist id
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(msg);
                        }

                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING. A separate SAVED or error broadcast follows the EXPANDED
                        // one.
                        if (saveAfterExpanding) {
                            // save playlist to file
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when resources were unavailable or expanding produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is nothing to expand until a load or setCurrentPlaylist has supplied a
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current playlist to file
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING when no playlist is current or the name is
                // null or empty.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Checks the arguments, then saves through a new PlaylistLoader and broadcasts SAVED. An
     * IOException is logged and falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field so a cancel can flag it. onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save( this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast the message that the playlist has been saved
                // and include the name of the file where it was saved
                Intent msg = new Intent();
                msg.setAction(ACTION_BROADCAST_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(msg);
                // Returning here skips the error reporting at the end, which only failure paths
                // reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error. It sets a
     * matching status for each case except cancel, which onHandleIntent handles.
     */
    private Playlist loadPlaylist(String fileName, long interval) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the read itself does not add to the file's
                // age.
                long beforeLoad = System.currentTimeMillis();
                // load contents from file
                loader.load(this, fileName);
                if (loader.isCancelled()) {
                    // loader was cancelled
                    return null;
                }
                if (loader.hasFailed()) {
                    // loading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Age of the saved data. Saved two hours ago with a one-day interval, diff is
                // 7,200,000, which is at most 86,400,000, so the playlist is fresh. A timestamp in
                // the future gives a negative diff, which counts as stale. An interval of 0 or
                // less skips the check.
                long diff = beforeLoad - loader.timestamp;

                if (interval > 0 && (diff < 0 || diff > interval)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only a fresh playlist reaches this point and AudioService. Stale ones returned
                // above.
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // notify overall controller that a "fresh" playlist
                // has been loaded
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as an error. This catch must come
                // before the IOException one, because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // update class variable
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(SERVICE_TAG,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so the caller sets the status first. The file name and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            msg.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work in progress at
     * once instead of waiting behind it. The cancel intent still goes to super, and onHandleIntent
     * does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Intent action(s)
    private static final String ACTION_PREFIX =
            "com.pridetia.britishradio.Radio93375.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent action(s) broadcast
    private static final String ACTION_BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX =
            "com.pridetia.britishradio.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys must come from
     * these constants.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the preferences holding the status.
     */
    private static final String SERVICE_TAG =
            "com.pridetia.britishradio.Radio93375.PlaylistManager";

    /**
     * Preference key of the status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Time constants.
     */
    private static final long TEN_MINUTES = 1000 * 60 * 10;
    private static final long ONE_HOUR = TEN_MINUTES * 6;
    private static final long TWELVE_HOURS = ONE_HOUR * 12;
    /**
     * 600,000 × 6 × 12 × 2 = 86,400,000 ms, the default maximum age for a load.
     */
    private static final long ONE_DAY = TWELVE_HOURS * 2;

    /* utility service control methods */

    static Intent createLoadIntent(Context context, String fileName) {
        // A maximum age of 0 turns off the staleness check, so any readable file counts as fresh.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio93375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
