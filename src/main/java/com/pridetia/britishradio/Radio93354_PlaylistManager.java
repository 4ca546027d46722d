/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from string-array resources with a PlaylistExpander
 * and can chain into savePlaylist, and SAVE writes the current playlist. The static
 * currentPlaylist is shared by every instance; a successful load or expand replaces it, and EXPAND
 * and SAVE read it. Status changes go through setStatus, which also persists them in shared
 * preferences so the static status helpers work without a service instance. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can flag a loader or expander that the worker
 * thread is still running.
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

public class Radio93354_PlaylistManager extends IntentService
{
    /**
     * Incoming request actions and outgoing broadcast actions share this prefix, which
     * getActionPrefix exposes; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93354.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";

    // Service actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancellation; EXTRA_STATUS carries the status
     * loadPlaylist left, such as STALE or NOT_FOUND.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when broadcastError
     * receives them non-null.
     */
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Service intent extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four string-array resource ids are read together during EXPAND and default to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast intent extras
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Shared by all instances and exposed through getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Used for both loading and saving; volatile because onStartCommand and onDestroy set its
     * state from the main thread while onHandleIntent is using it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND on this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    public Radio93354_PlaylistManager() {

        super("Radio93354_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check, so a stored playlist loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(Radio93354_PlaylistManager.ACTION_LOAD, null, context,
                Radio93354_PlaylistManager.class);
        intent.putExtra(Radio93354_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio93354_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is
     * fresh; otherwise it returns null and leaves the reason in status. For example, with a
     * maximum age of 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000, which exceeds
     * the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {

            try {

                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // A negative age means the timestamp is later than now, and that is treated as
                    // stale as well.
                    if (maximumAgeMillis > 0 && (age < 0 || age > maximumAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // broadcasts ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {

                    // A loader that was cancelled but did not fail leaves the status at LOADING;
                    // onHandleIntent then turns it into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException exc) {

                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {

                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the last status persisted in the shared preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // UNKNOWN is returned when nothing has been stored yet; the stored string must name an
        // enum constant, and setStatus only ever writes status.name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.pridetia.britishradio.Radio93354.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so the
     * static helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93354.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast;
     * otherwise the playlist is written through a loader that wraps it, and ACTION_PLAYLIST_SAVED
     * is sent with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; onDestroy skips cancelling the loader while status
            // is SAVING, so a save in progress is left alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio93354_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException exc) {

                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads the status field at send time, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Exposes the current playlist to other classes via an accessor
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they report the last
     * status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The broadcast manager is only set here, so broadcasts work only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Only a load that is running or pending is cancelled, by setting the loader state
        // directly; during SAVING the loader is not touched.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // operation the worker thread is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Cancel any running expand or load operation
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // stopSelf stops the service, which leads to onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked after loading and takes priority over any playlist
                    // returned; an expander left over from an earlier EXPAND also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent outputIntent = new Intent();
                            outputIntent.setAction(ACTION_PLAYLIST_LOADED);
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            outputIntent.putExtra(EXTRA_FILENAME, filename);
                            outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outputIntent);
                        }
                    } else {

                        Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outputIntent.putExtra(EXTRA_STATUS, status.name());
                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND works on currentPlaylist, so a LOAD must have succeeded first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String playlistId = playlist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander takes the id, name and metadata of the current
                            // playlist, so the expanded playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.tags = playlist.tags;
                                // The four arrays are passed in matching order.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation seen after expanding overrides any result that was built.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent outputIntent = new Intent();
                            outputIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outputIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outputIntent);
                        }

                        if (save) {

                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // If currentPlaylist is null, savePlaylist replaces this status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
