/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step writes a
 * PlaylistStatus into SharedPreferences with setStatus, so the static readStatus and is... helpers
 * can report progress to any component without a reference to the service. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which ACTION_EXPAND reads as its input and
 * ACTION_SAVE writes out. ACTION_CANCEL is acted on in onStartCommand on the main thread, flagging
 * the loader, the expander and the cancelled field that the worker checks after each step.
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

public class Radio93470_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and by static callers, and it outlives the
     * service; a later ACTION_EXPAND or ACTION_SAVE works on what an earlier ACTION_LOAD produced.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset in this class, so once it is set
     * every later load or expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcasts, to deliver information from this service.
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Parameters for ACTION_LOAD and ACTION_SAVE.
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    // Parameters for ACTION_LOAD.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast parameters.
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for ACTION_EXPAND.
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Radio93470_PlaylistManager() {
        super("Radio93470_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform ACTION_LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93470_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the playlist regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file unless it is older than maxAge (0 means no limit).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the load succeeds and passes the age check; otherwise it
        // returns null and leaves the reason in status, except for a load that was cancelled
        // without failing, which leaves status at LOADING for onHandleIntent to resolve.
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is read before the file is loaded, so the age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: now 10000, timestamp 4000 and maxAge 5000 give an age of 6000,
                    // which is over the limit, so status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also stale; a maxAge of
                    // 0 skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Reads the status from SharedPreferences.
     * @return The last reported status or PlaylistStatus.UNKNOWN if it's missing.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the value that setStatus commits, so it works from any Context even when the
        // service is not running; a stored string that is not a PlaylistStatus name makes valueOf
        // throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.pridetia.britishradio.Radio93470.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix for the action and broadcast names; the extras use their own fixed strings.
     */
    public static String getPrefix() {
        return "com.pridetia.britishradio.Radio93470.PlaylistManager.";
    }

    /**
     * Sets the current Playlist.
     * @param newPlaylist The new Playlist object to set.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and is stored in the field; onDestroy leaves it
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    // Create and broadcast an intent with the results.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and updates SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus sees the new value as soon as this returns;
        // the preferences name and the "STATUS" key must match the ones in readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93470.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts information about an error during a playlist operation.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status name as EXTRA_STATUS; the filename and playlist id are added
        // only when non-null, so receivers must handle either one being absent.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*****************************************************************************************
     * Returns the current Playlist.
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not a service instance, so they answer with the
     * last value setStatus committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus swedishPlaylistStatus = readStatus(context);
        return swedishPlaylistStatus == PlaylistStatus.LOADING ||
                swedishPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus swedishPlaylistStatus = readStatus(context);
        return swedishPlaylistStatus == PlaylistStatus.SAVING ||
                swedishPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result and error is sent through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, but not
        // while status is SAVING, so a save in progress is not flagged; a pending or running
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true while the work
                // runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets a maximum age of 86400000 ms (24 hours);
                // createLoadIntent always puts 0 there instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over a result: even when loadPlaylist returned
                    // a playlist, a cancel flag on the service, the loader or the expander turns
                    // the outcome into CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Create and broadcast an intent with the results.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the newly loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Create and broadcast an intent with the not-found results.
                        Intent broadcast = new Intent();
                        // Reached for NOT_FOUND, STALE and ERROR_LOADING, and EXTRA_STATUS tells
                        // receivers which of them it was.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion takes currentPlaylist as its input, so a load or setCurrentPlaylist
                // must come first; with no current playlist the request ends in ERROR_EXPANDING
                // with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when absent; all four are passed to
                    // getStringArray, so the caller has to supply real array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still allows it when the
                    // flag is set, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename);
                    saveAfter = saveAfter && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started is reported here and leaves
                    // status at CANCELLED_EXPANDING, which the check after expansion uses to avoid
                    // a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name, then the description, artwork,
                            // source and kind are copied over before expand adds tracks from the
                            // four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.artworkUrl = unexpandedPlaylist.artworkUrl;
                                playlistExpander.sourceUrl = unexpandedPlaylist.sourceUrl;
                                playlistExpander.kind = unexpandedPlaylist.kind;
                                Playlist.PlaylistExpander expandedPlaylist =
                                        playlistExpander.expand(filesArray, titlesArray,
                                                descriptionsArray, trackTypesArray);

                                playlist = expandedPlaylist.build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // On success the order is: commit EXPANDED, notify AudioService, replace
                        // currentPlaylist and broadcast, then optionally save, which moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Create and broadcast an intent with the results.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Radio93470_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // No playlist was built, so the expand is reported as failed with the
                        // playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The real message stopping the playlist operations is being handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before IntentService queues it, so a
        // cancel reaches the loader and the expander while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
