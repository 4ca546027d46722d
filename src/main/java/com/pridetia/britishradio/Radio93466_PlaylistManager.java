/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so the static readStatus and is* helpers can
 * query progress from any ContextWrapper. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which is the input for expand and save. Those two therefore only have work
 * after a successful load, an expand or a setCurrentPlaylist call. Cancel requests are caught in
 * onStartCommand on the main thread and set the volatile fields that the worker checks.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for handling actions concerning playlists, such as loading,
 * saving, expanding etc.
 */
public class Radio93466_PlaylistManager extends IntentService {

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string below, so receivers can filter on
     * it; the EXTRA_ keys use a different prefix without Radio93466.
     */
    public static String getActionPrefix() {

        return "com.pridetia.britishradio.Radio93466.PlaylistManager.";
    }

    /**
     * Preferences file holding only STATUS_PREFS_STATUS_KEY, written by setStatus and read by
     * readStatus, so the status outlives this service instance.
     */
    static private final String STATUS_PREFS_NAME = "com.pridetia.britishradio.Radio93466.PlaylistManager";
    static private final String STATUS_PREFS_STATUS_KEY = "STATUS";

    static private final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93466.PlaylistManager.action.CANCEL";
    static private final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93466.PlaylistManager.action.EXPAND";
    static private final String ACTION_LOAD = "com.pridetia.britishradio.Radio93466.PlaylistManager.action.LOAD";
    static private final String ACTION_SAVE = "com.pridetia.britishradio.Radio93466.PlaylistManager.action.SAVE";

    static private final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static private final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.ERROR";
    static private final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so the playlist is kept while the process lives even after the IntentService stops
     * once its queue empties. It is set after a successful load or expand and by
     * setCurrentPlaylist, and it is read as the input to ACTION_EXPAND and ACTION_SAVE.
     */
    static private Playlist currentPlaylist = null;

    /**
     *
     * Creates an intent for getting our service to load a playlist from a file.
     *
     * @param context  the context the intent is created from.
     * @param filename the name of the file to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit component makes the intent start this service. A max age of 0 disables the
        // staleness check in loadPlaylist, which only applies when maxAgeMSecs > 0; without this
        // extra, onHandleIntent would use its 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93466_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN if nothing was ever written.
     * Because setStatus stores status.name(), valueOf maps the string back to the same constant; a
     * stored name that no longer matches any constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        //Take care of the pathological case, in which the preferences have not yet been created.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_STATUS_KEY)) {
                String prefsStatusStr = prefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(prefsStatusStr);
            }
        }
        return (status);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, so a caller waiting for a playlist also waits through
     * expansion.
     */
    static boolean isLoading(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Also true during EXPANDING, since an expand with EXTRA_SAVE_AFTER_EXPANDING ends by saving.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only by ACTION_CANCEL and never cleared, so after a cancel every later load or expand
     * handled by this same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the worker thread. Status starts as UNKNOWN only in the
     * field; the stored preference keeps whatever was last written.
     */
    public Radio93466_PlaylistManager() {
        super("Radio93466_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Saves the playlist status in shared preferences.
     *
     * @param status the playlist status to save.
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is set first because broadcastError reads this.status. commit writes
        // synchronously, so readStatus in another component sees the new value as soon as this
        // returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFS_STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {

        // The status name lets receivers tell which failure occurred, e.g. ERROR_SAVING versus
        // CANCELLED_EXPANDING; filename and playlist id are added only when known.
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Radio93466_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio93466_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename    the name of the file from which the playlist is to be loaded.
     * @param maxAgeMSecs the maximum number of milliseconds since the last (loader) modification
     *                    of the file. If this is greater than zero, and if the file was modified more than
     *                    this number of milliseconds ago, the playlist will not be loaded and the status
     *                    will be set to PlaylistStatus.STALE.
     * @return the loaded playlist, or null if there was a problem.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {

        // Runs the loader and turns its outcome into a status: FRESH with a playlist, or null with
        // STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that has not failed returns null and
        // leaves the status at LOADING, for onHandleIntent to replace with CANCELLED_LOADING.
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Note the current time, just before we load the file.
                long currentTimeMSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // The loading has been cancelled or has failed.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (null);
                }
                // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                // currentTimeMSecs, the age exceeds the limit and the file is STALE. A timestamp
                // later than currentTimeMSecs gives a negative age, which is also treated as
                // stale.
                long fileAgeMSecs = currentTimeMSecs - playlistLoader.timestamp;
                // If we had a maximum age specified, check that the file isn't older than the max age.
                if ((maxAgeMSecs > 0) && ((fileAgeMSecs < 0) || (fileAgeMSecs > maxAgeMSecs))) {
                    // The file is too old, mark it stale, don't load it, and return null.
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }
                // The loader has read the file; get the loaded content.
                playlist = playlistLoader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in currentPlaylist
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException exception) {
                // Either catch leaves playlist null, so without a cancel onHandleIntent sends
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Saves the given playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Starts true so that every path that does not get through save ends in ERROR_SAVING and
        // an error broadcast. That includes a null playlist, a null or empty filename, and an
        // IOException.
        boolean problemSaving = true;

        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Create the loader, loading the playlist into it
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // While status is SAVING, onDestroy leaves this loader uncancelled; the cancel
                    // in onStartCommand still sets its state.
                    playlistLoader.save(this, filename);
                    problemSaving = false;
                    // SAVED is set before the broadcast, so a receiver calling readStatus sees the
                    // finished state.
                    setStatus(PlaylistStatus.SAVED);
                    // Notify the client that the playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio93466_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (java.io.IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        if (problemSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {

        // onCreate runs before any onStartCommand or onHandleIntent, so broadcastManager is set
        // before the first broadcast.
        super.onCreate();
        // Get a reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is torn down, a running or pending loader is cancelled by setting its state
     * directly, except while saving. A running or pending expander is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        // Not allowed to cancel a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null)
                    && (playlistLoader.isRunning()
                    || playlistLoader.isPending())) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so even a missing filename moves through LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always sends 0, which disables the age check.
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); //Default max age is 24 hrs in milliseconds.
                if ((filename == null)
                        || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Cancellation wins over the result. Even if loadPlaylist returned a playlist,
                    // and so already called AudioService.onPlaylistLoaded, currentPlaylist is not
                    // updated and an error broadcast is sent. The expander check also counts an
                    // expander kept in the field from an earlier expand in this instance.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Sent when loading ended without a playlist and without cancellation;
                        // EXTRA_STATUS carries the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        // Notify the client that the playlist has been loaded.
                        if (playlist != null) { // Double check we haven't been set to null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getCurrentPlaylist gets
                            // this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a setCurrentPlaylist call from the main thread during
                // expansion does not change the input.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveExpandedPlaylist = false;
                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id; // Used for error broadcasts.
                    // All four array resource IDs are expected as extras for getStringArray; a
                    // missing one reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test. With the
                    // flag set, the later savePlaylist call then rejects it and reports
                    // ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Check if we got cancelled before actually doing the expansion.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (inputPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Held in the field so ACTION_CANCEL or onDestroy can cancel it during
                            // expand; the input's description, version, author and language are
                            // copied onto it before expand.
                            playlistExpander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.version = inputPlaylist.version;
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.language = inputPlaylist.language;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // CANCELLED_EXPANDING can only have been set by the check above, which has
                    // already sent its broadcast, so nothing more is sent.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Order on success: EXPANDED is set, AudioService is notified,
                        // currentPlaylist is replaced, PLAYLIST_EXPANDED is broadcast, and then
                        // the optional save runs. That save moves the final status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify the client that the playlist has been expanded.
                        if (expandedPlaylist != null) { // Double check we haven't been set to null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        // Save the expanded playlist, if applicable.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were null or expansion produced no playlist
                        // without being cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes currentPlaylist, so this saves whatever the last load,
                // expand or setCurrentPlaylist left there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still inside an
     * earlier request. Unlike onDestroy, it cancels the loader even during a save, and then it
     * asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Allow an explicit cancel.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel any running loader.
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                // Cancel any running expander.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service itself.
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }
}
