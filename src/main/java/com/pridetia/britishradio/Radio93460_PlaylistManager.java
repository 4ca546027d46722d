/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts that carry a status
 * name, a filename or a playlist id. Every status change is also committed to a private
 * SharedPreferences entry, so other components can poll it through readStatus and the is… helpers.
 * A successful load or expand replaces the static currentPlaylist, which a later expand or save
 * works on, so a load or setCurrentPlaylist must come first. Cancel requests arrive on the main
 * thread in onStartCommand and flag the loader, the expander and the cancelled field, which the
 * worker checks.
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
 */
public class Radio93460_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is replaced by a successful load (in
     * broadcastPlaylist), by a successful expand, or by setCurrentPlaylist, and it is read by
     * ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader of the current load or save job. onStartCommand and onDestroy cancel it by
     * setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;           // may be used by an IntentService worker thread and the main thread
    private volatile Playlist.PlaylistExpander expander;        // may be used by an IntentService worker thread and the main thread
    /**
     * Set to true by ACTION_CANCEL in onStartCommand and never set back to false here, so every
     * later load or expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;  // may be used by an IntentService worker thread and the main thread
    /**
     * Mirrors the value that setStatus writes to preferences, and is the value that broadcastError
     * and the not-loaded broadcast put into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // may be used by an IntentService worker thread and the main thread
    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the private preferences file whose single "STATUS" key is written by setStatus and
     * read by readStatus.
     */
    private static final String infoStoreName = "com.pridetia.britishradio.Radio93460.PlaylistManager";

    public static final String actionPrefix = "com.pridetia.britishradio.Radio93460.PlaylistManager.";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    public static final String broadcastPrefix = actionPrefix + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";

    private static final String extraPrefix = "com.pridetia.britishradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context caller, String playlistFilename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, caller, Radio93460_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care about age
        return intent;
    }

    public Radio93460_PlaylistManager() {
        super("Radio93460_PlaylistManager");
    }

    static public String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Uses commit(), which writes synchronously, so a readStatus call made after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences infoStore = getSharedPreferences(infoStoreName, Context.MODE_PRIVATE);
        if (infoStore != null) {
            SharedPreferences.Editor infoStoreEditor = infoStore.edit();
            if (infoStoreEditor != null) {
                infoStoreEditor.putString("STATUS", status.name());
                infoStoreEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string always comes from
     * status.name() in setStatus, so valueOf gets a valid enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences infoStore = caller.getSharedPreferences(infoStoreName, Context.MODE_PRIVATE);
        final String unknownStatusName = PlaylistStatus.UNKNOWN.name();
        if (infoStore != null && infoStore.contains("STATUS"))
            theStatus = PlaylistStatus.valueOf(infoStore.getString("STATUS", unknownStatusName));
        return theStatus;
    }


    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus theStatus = readStatus(caller);
        return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus theStatus = readStatus(caller);
        return (theStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus theStatus = readStatus(caller);
        return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load, or a save made outside the SAVING status, is cancelled here. A save running
        // while the status is SAVING is left to finish.
        if (status != PlaylistStatus.SAVING)  // may still have storage when done saving, but cannot cancel saving
        {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving())
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stops an expansion that is still running or has not started yet, so it does not carry on
        // after the service has gone.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default maximum age is 86,400,000 ms, which is 24
                // h. createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                // A null or empty filename fails at once with ERROR_LOADING and never touches the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. It can come from the
                    // cancelled field, the loader or the expander, and it overrides whatever
                    // status loadPlaylist set. A playlist already handed to AudioService is then
                    // neither broadcast nor made current.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means the status was set to STALE,
                        // NOT_FOUND or ERROR_LOADING, and that status goes out with the broadcast.
                        if (playlist == null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);

                        } else {
                            // broadcastPlaylist also makes the loaded playlist the new
                            // currentPlaylist.
                            broadcastPlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist. Without one, the error broadcast carries
                // neither a filename nor an id.
                if (currentPlaylist != null) {
                    // The id is captured now because a successful expansion replaces
                    // currentPlaylist further down.
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing resource-id extra reads as 0, and that value is passed to
                    // getStringArray unchanged.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename with the flag set
                    // still reaches savePlaylist, which then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips the expansion and is reported
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources resources;
                        if (currentPlaylist != null && (resources = this.getResources()) != null) {
                            // The expander takes the id and name from the current playlist and is
                            // given the rest of its metadata below. expand(...).build() yields a
                            // new playlist built from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] typeCodes = resources.getStringArray(trackTypesResID);
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.source = currentPlaylist.source;
                                expander.language = currentPlaylist.language;
                                playlist = expander.expand(filenames, titles, descriptions, typeCodes).build();
                            }
                        }
                    }
                    // At this point there are three outcomes: a cancel that was already reported,
                    // a cancel raised inside the expander, or a built playlist (or null on
                    // failure).
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist before any
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Making the expanded playlist current means a later ACTION_SAVE
                                // writes the expanded version.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast. The status then moves on to SAVING, followed by SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is loaded yet, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }

    }

    /**
     * Requires a non-null playlist and a non-empty filename. Each failure sets a status and
     * broadcasts an error together with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            try {
                // Any IOException from the save turns into ERROR_SAVING. The SAVED broadcast is
                // sent only after save returns normally.
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on a stale, missing, failed or cancelled load. For a cancel, the status is left
     * at LOADING so that onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The request time is taken before loading, so time spent reading the file does
                // not count toward the playlist's age.
                final long requestTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long ageMillis = requestTimeMillis - storage.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 7,200,000 ms before
                    // the request, the age is within the limit and the playlist is FRESH. A
                    // timestamp later than the request gives a negative age and ends as STALE. A
                    // max age of 0 accepts any age.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // All is well, or max age not set. Create and return the new playlist
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    playlist = null;
                    // A cancelled load that has not failed keeps the LOADING status here.
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Sends the current status name, and adds the filename and the playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets currentPlaylist before broadcasting, so a receiver that calls getCurrentPlaylist sees
     * the new playlist. A null playlist sends nothing.
     */
    private void broadcastPlaylist(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
