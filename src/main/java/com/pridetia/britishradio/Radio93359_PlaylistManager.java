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
 * An {@link IntentService} subclass for managing playlists.
 * <p>
 * This service handles asynchronous requests (expressed as {@link Intent}s) to
 * load, expand, save, and/or cancel the handling of playlists. The service uses
 * the {@link com.pridetia.britishradio.Playlist.PlaylistLoader} and
 * {@link com.pridetia.britishradio.Playlist.PlaylistExpander} classes to
 * perform the heavy lifting, and broadcasts messages to local classes
 * interested in the status of the operation. The {@link LocalBroadcastManager}
 * is used for in-process broadcast communications. To inspect the
 * status of the service, check the value returned by the
 * {@link #readStatus(ContextWrapper)} function (persisted in a
 * {@link SharedPreferences} file).
 * </p>
 */
public class Radio93359_PlaylistManager extends IntentService {

    /**
     * Broadcast action indicating that the playlist has been saved to a file.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action indicating that the playlist has been obtained from the
     * specified file.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action indicating that the playlist specified by the action
     * {@link #ACTION_LOAD} was not loaded. Check the value of the
     * {@link #EXTRA_STATUS} extra to identify the reason for the failure (e.g.
     * {@link PlaylistStatus#NOT_FOUND} or
     * {@link PlaylistStatus#ERROR_LOADING}).
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action indicating that the playlist has been expanded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action indicating that an error occurred while loading,
     * expanding or saving the current playlist. The error type can be
     * found as the value of the {@link #EXTRA_STATUS} extra, and the ID of the
     * playlist that caused the error can be found as the value of the
     * {@link #EXTRA_PLAYLIST_ID} extra.
     */
    public static final String BROADCAST_ACTION_ERROR = getPrefix() + "PlaylistManager.broadcast.ERROR";
    /**
     * Intent action causing the service to attempt to load the specified
     * playlist file. A separate broadcast is triggered if the file was found
     * and loaded, and if it wasn't.
     */
    public static final String ACTION_LOAD = getPrefix() + "PlaylistManager.action.LOAD";
    /**
     * Intent action causing the service to expand the last loaded playlist
     * using the string array resources passed as extras.
     */
    public static final String ACTION_EXPAND = getPrefix() + "PlaylistManager.action.EXPAND";
    /**
     * Intent action causing the service to save the last loaded playlist to the
     * specified file.
     */
    public static final String ACTION_SAVE = getPrefix() + "PlaylistManager.action.SAVE";
    /**
     * Intent action used to cancel all pending playlist operations.
     */
    public static final String ACTION_CANCEL = getPrefix() + "PlaylistManager.action.CANCEL";
    /**
     * Extra key storing a filename associated with or resulting from the
     * intent.
     */
    public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * Extra key storing the id of a playlist associated with or resulting from
     * the corresponding intent.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra key storing the id of a string array resource listing the files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra key storing the id of a string array resource listing the titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra key storing the id of a string array resource listing the
     * descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra key storing the id of a string array resource listing the track
     * types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra key storing the name of the {@link PlaylistStatus} of a playlist
     * operation.
     */
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    /**
     * Extra key storing the maximum age in milliseconds of a previously built
     * playlist, beyond which its contents are considered stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra key storing a flag indicating that the expanded playlist shall be
     * saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference key identifying the status, which can be turned into a
     * {@link PlaylistStatus}.
     */
    public static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Local-only broadcast channel; obtained in onCreate, so no broadcast may be sent before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A playlist loader object.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The playlist last loaded or expanded.
     */
    private static Playlist loadedPlaylist;
    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A playlist expander object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by an ACTION_CANCEL in onStartCommand, which runs on the main thread, and read on the
     * worker thread; volatile keeps the write visible there. It is never reset, so every intent
     * this instance handles after a cancel is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link Intent} for a load operation of this service. The
     * maximum age is set to 0, so the loaded data is never considered stale.
     *
     * @param context   a context to be passed to the Intent constructor
     * @param file      the path of the file whose content should be loaded, from
     *                  the internal storage folder
     *
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent loadIntent = new Intent(Radio93359_PlaylistManager.ACTION_LOAD, null, context,
                Radio93359_PlaylistManager.class);
        loadIntent.putExtra(Radio93359_PlaylistManager.EXTRA_FILENAME, file);
        // A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default
        // onHandleIntent applies when the extra is absent.
        loadIntent.putExtra(Radio93359_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The prefix used by the actions and broadcasts of this service.
     *
     * @return the prefix used by the actions and broadcasts of this service.
     */
    public static String getPrefix() {
        return "com.pridetia.britishradio.Radio93359.";
    }

    /**
     * Loads a previously saved playlist into memory. Returns null if the file
     * is missing, cannot be read, or if the saved data is older than
     * maxAgeMilliSecs milliseconds.<br />
     * May only be called by this service.
     *
     * @param file - the file from which to load the playlist
     * @param maxAgeMilliSecs - the maximum age of previously loaded data in
     *                          milliseconds, beyond which the data is considered stale;
     *                          0 or less means no limit.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
        Playlist result = null;
        // Assigned to the field before loading so that onStartCommand and onDestroy can reach and
        // cancel this loader from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long before = System.currentTimeMillis();
                loader.load(this, file);
                // A cancelled load leaves the result null without setting a status here; the
                // caller checks for cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved data measured from before the load began. For example, data
                    // stamped 1,000 ms before the load started gives 1000, which passes a limit of
                    // 86,400,000. A negative value means the saved timestamp lies in the future,
                    // and the data is then rejected as stale unless there is no limit.
                    long elapsed = before - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMilliSecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                // Listed before IOException because FileNotFoundException is a subclass of it and
                // would otherwise be caught as a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Retrieves the status for playlist management.
     *
     * @param context a wrapper for the application context, used to access the
     *                shared preferences file in the file system.
     *
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is
     *         stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Radio93359_PlaylistManager.getPrefix() + "PlaylistManager", Context.MODE_PRIVATE);
        // Without the contains check, valueOf would run on the default, which is harmless. A
        // stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains(Radio93359_PlaylistManager.PREF_KEY_STATUS)) {
            String statusStr = sharedPreferences.getString(
                    Radio93359_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Replaces the shared static playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio93359_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the contents of the specified playlist to the specified file.
     *
     * @param playlist the playlist whose data must be saved.
     * @param file     the path of the file whose content should be replaced, from
     *                 the internal storage folder
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist, a null file or an empty file name skips the save and falls through to
        // the ERROR_SAVING broadcast below.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(Radio93359_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, file);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast after the try block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Writes a constant to a {@link SharedPreferences} file indicating the
     * status of the service. This method may only be called by this
     * service.
     *
     * @param status the code identifying the result of a load/expand/save operation.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Must match the preferences file name used by readStatus, or the static queries would
        // never see these writes.
        SharedPreferences sharedPreferences = getSharedPreferences(getPrefix()
                + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Radio93359_PlaylistManager.PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Utility method used to broadcast a {@link #BROADCAST_ACTION_ERROR}
     * broadcast action.
     *
     * @param file       the file for which the error occurred.
     * @param playlistId the id of the playlist for which the error occurred.
     */
    private void broadcastError(String file, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio93359_PlaylistManager.BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus before broadcastError to send
        // the right reason.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            errorIntent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Retrieves the last loaded playlist, which is stored in static memory.
     *
     * @return the last loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates whether the playlist data is currently being expanded.
     *
     * @param context a wrapper for the application context, used to access the
     *                shared preferences file in the file system.
     *
     * @return true iff playlist data is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist data is currently being loaded from a file
     * or resources. If {@link #isExpanding(ContextWrapper)} returns true, this
     * method will consider that some form of loading is still taking place.
     *
     * @param context a wrapper for the application context, used to access the
     *                shared preferences file in the file system.
     *
     * @return true iff playlist data is currently being loaded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist is currently being saved to a file.
     *
     * @param context a wrapper for the application context, used to access the
     *                shared preferences file in the file system.
     *
     * @return true iff the playlist is currently being saved to a file.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expansion may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio93359_PlaylistManager() {
        super("Radio93359_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a pending load unless a save is running, and any running expansion
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // checks which action must be taken, and handles it
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default limit is one day: 86,400,000 ms = 24 × 60
                // × 60 × 1000.
                long maxAgeInMillisecs = intent.getLongExtra(
                        Radio93359_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist result = null;
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                } else {
                    result = loadPlaylist(file, maxAgeInMillisecs);
                    // Checked after the load, because a cancel can arrive on another thread while
                    // it runs. The check also covers an expander left cancelled by an earlier
                    // intent.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }
                }
                if (result == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(
                            Radio93359_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
                    // After a silent loader failure, it is still LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } else {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(
                            Radio93359_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getLoadedPlaylist see
                    // the new playlist.
                    loadedPlaylist = result;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, file);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured early so error broadcasts can name the playlist even when expansion
                // fails.
                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                // A missing extra defaults to 0, which is not a valid resource id; getStringArray
                // below then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING
                // for it.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that a cancel can interrupt the expansion while
                        // it is running.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // expand the playlist
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.location = playlist.location;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // The expander may have been cancelled during expand(); such a result is discarded
                // even when it is non-null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist to the audio service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(
                                Radio93359_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // later saves and expansions use it.
                        loadedPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here still marks the save in
                // progress before the filename is read.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread before queueing, because IntentService runs intents one at a
        // time and a queued cancel would only run after the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service and triggers onDestroy. Intents still queued behind the current
            // one are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
