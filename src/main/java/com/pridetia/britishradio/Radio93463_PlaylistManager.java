/*
 * Runs playlist work as an IntentService. LOAD reads a playlist file and checks its age, EXPAND
 * builds a new playlist from the current one and four string-array resources, and SAVE writes the
 * current playlist to a file. Queued intents run one at a time on the worker thread. CANCEL acts
 * at once in onStartCommand on the main thread, through volatile fields that both threads share.
 * Each step persists a PlaylistStatus that readStatus and its helpers poll, and outcomes go out as
 * local broadcasts. A successful load or expand replaces the static current playlist, which EXPAND
 * and SAVE depend on.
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
 * This {@link IntentService} loads, expands and saves the current {@link Playlist}
 * and reports the results through local broadcasts.<br><br>
 * The last status is kept in shared preferences and can be read using
 * {@link #readStatus(ContextWrapper)}.
 */
public class Radio93463_PlaylistManager extends IntentService {
    // ****************************************
    // C O N S T A N T S
    // ****************************************

    private static final String PREFS_NAME =
            "com.pridetia.britishradio.Radio93463.PlaylistManager";
    /**
     * Key under which setStatus writes and readStatus reads the status, stored as the enum
     * constant's name() string.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Actions are built on this prefix, while extras use EXTRA_PREFIX, which is a different
     * string; both are joined into the public constants below when the class loads.
     */
    private static final String ACTION_PREFIX =
            "com.pridetia.britishradio.Radio93463.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.pridetia.britishradio.PlaylistManager.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * Read as a long by onHandleIntent. A value of 0 or less turns off the age check in
     * loadPlaylist, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only consulted for EXPAND, and forced to false when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // ****************************************
    // P R I V A T E   F I E L D S
    // ****************************************

    private LocalBroadcastManager broadcaster;

    /**
     * Loader of the operation now running, replaced on every load and save. It is read from the
     * main thread by onStartCommand and onDestroy while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts report it, and onDestroy
     * checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding. Only true is ever assigned, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    // ****************************************
    // S T A T I C   F I E L D S
    // ****************************************

    private static Playlist currentPlaylist;

    // ****************************************
    // S T A T I C   M E T H O D S
    // ****************************************

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service with the LOAD action and no data URI.
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Radio93463_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the one-day default would apply.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                (long)0);

        return intent;
    }

    /**
     * Reads shared preferences rather than an instance field, so it works from any component even
     * when the service is not running, and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(
                KEY_STATUS)) {
            // valueOf needs the stored string to be exactly a PlaylistStatus constant name, which
            // setStatus provides by writing status.name().
            statusResult = PlaylistStatus.valueOf(prefs.getString(
                    KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return statusResult;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A static field shared by all callers; the worker thread also replaces it after a successful
     * load or expand.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio93463_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all go through readStatus, so they reflect the last persisted status, which
     * stays in preferences after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // ****************************************
    // C O N S T R U C T O R
    // ****************************************

    public Radio93463_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio93463_PlaylistManager.class.getSimpleName());
    }

    // ****************************************
    // P R I V A T E   M E T H O D S
    // ****************************************

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right after sees the new status even when
        // preferences are unavailable.
        this.status = status;

        // Write status to shared preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS,
                        status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers tell cancelled loads and load, expand and save
     * failures apart by EXTRA_STATUS; callers must call setStatus first.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // ****************************************
    // O V E R R I D D E N   M E T H O D S
    // ****************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler uses this broadcaster; it needs the service context, so it is obtained
        // once the service is created.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, so
        // destroying the service does not interrupt a file write. A pending or running expander is
        // cancelled in any case.
        if (status != PlaylistStatus.SAVING &&
            playlistIo != null &&
            (playlistIo.isPending() ||
                    playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onHandleIntent handles queued intents one by one on the worker thread, so a CANCEL has
        // to act here on the main thread to reach a job that is already running. Left in the
        // queue, it would only be seen after that job ended.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel current action
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id asks the service to stop whatever other start ids are
            // pending.
            stopSelf();
        }

        // The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports the load while it
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                // If extra not found the default of one day is used
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null);
                } else {
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, so a CANCEL that
                    // arrives during loading is reported as CANCELLED_LOADING even when a playlist
                    // was read.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null);
                    } else {
                        // The broadcast carries whatever status loadPlaylist stored, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            // Broadcast error
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name());
                            errorIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            Playlist playlistNew = playlist;

                            if (playlistNew != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The static playlist is swapped before the broadcast goes out, so
                                // a receiver that calls getCurrentPlaylist gets the one just
                                // loaded.
                                currentPlaylist = playlistNew;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlistNew.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist, so an earlier LOAD must have set one.
                // Without it, the else branch at the end reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistCurrent = getCurrentPlaylist();
                String playlistId = null;
                if (playlistCurrent != null) {
                    playlistId = playlistCurrent.id;

                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // A null filename passes this test, so the flag can still be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    Playlist playlistNew = null;

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCurrent.id);
                    } else {
                        if (playlistCurrent != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                Playlist.PlaylistExpander createdExpander =
                                        new Playlist.PlaylistExpander(
                                                playlistCurrent.id,
                                                playlistCurrent.name);

                                if (createdExpander != null) {
                                    // Published in the field before expanding, so onStartCommand
                                    // and onDestroy can cancel it while expand runs.
                                    expander = createdExpander;

                                    // The four arrays are looked up by the resource ids from the
                                    // intent, each of which is 0 when its extra is absent.
                                    final String[] files = res.getStringArray(
                                            filesResId);

                                    final String[] titles = res.getStringArray(
                                            titlesResId);

                                    final String[] descriptions = res.getStringArray(
                                            descriptionsResId);

                                    final String[] trackTypes = res.getStringArray(
                                            trackTypesResId);

                                    // Copied from the current playlist before expand, so the
                                    // expander starts from the same settings.
                                    expander.origin = playlistCurrent.origin;
                                    expander.options = playlistCurrent.options;
                                    expander.defaults = playlistCurrent.defaults;
                                    expander.extras = playlistCurrent.extras;

                                    playlistNew = expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistNew != null) {
                            // Expanded successfully
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService learns of the expanded playlist before the broadcast
                            // and before any save.
                            AudioService.onPlaylistExpanded(playlistNew);

                            if (playlistNew != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // As after loading, the static playlist is swapped before the
                                // broadcast, so receivers read the expanded one.
                                currentPlaylist = playlistNew;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlistNew.id);
                                broadcaster.sendBroadcast(broadcastIntent);

                            }

                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlistNew,
                                        filename);
                            }
                        } else {
                            // Reached when resources were unavailable or expansion produced no
                            // playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(
                                    null,
                                    playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved as it is; with none loaded or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(),
                        filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Action already performed in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, was not cancelled and is fresh enough,
     * otherwise null. Other outcomes are left in status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // Each call creates its own loader and publishes it, so onStartCommand can cancel this
        // attempt mid-load.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

            try {
                // The time is taken before loading, so the age is measured against when the
                // request started, not when reading finished.
                long now = System.currentTimeMillis();
                playlistIo.load(
                        this, filename);
                // A cancel without a failure leaves newStatus UNKNOWN, so the status stays LOADING
                // and onHandleIntent reports the cancel.
                if (playlistIo.isCancelled() ||
                    playlistIo.hasFailed()) {
                    // cancelled or error
                    if (playlistIo.hasFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    boolean upToDate = true;

                    // Check if not too old
                    // (A negative age counts as stale)
                    long age = now - playlistIo.timestamp;
                    // Example: with the one-day default of 86400000 ms, a timestamp 90000000 ms
                    // old gives age 90000000, which is above the limit, so the status becomes
                    // STALE and null is returned. With maxAgeMillisecs 0 any age passes.
                    if (maxAgeMillisecs > 0 &&
                        (age < 0 ||
                            age > maxAgeMillisecs)) {
                        // Playlist is stale
                        upToDate = false;
                    }

                    if (upToDate) {
                        loadedPlaylist = playlistIo.createPlaylist(
                                this);

                        // FRESH is set here directly, so newStatus stays UNKNOWN and the final
                        // setStatus is skipped.
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != PlaylistStatus.UNKNOWN) {
                // Update status
                setStatus(newStatus);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Broadcasts SAVED on success. It sets ERROR_SAVING and sends an error broadcast when the
     * playlist is null, the filename is null or empty, or writing throws.
     */
    private void savePlaylist(Playlist playlistToSave,
                              String filename) {
        // Save current playlist
        boolean saved = false;
        if (playlistToSave != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Published in playlistIo. While status is SAVING, onDestroy leaves this loader
            // running, but a CANCEL still marks it cancelled.
            playlistIo = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
                // saved becomes true only after save returns without throwing; an IOException
                // skips the success broadcast and falls through to the error path below.
                saved = true;
                // Saved successfully
                setStatus(PlaylistStatus.SAVED);

                // Broadcast result
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null);
        }
    }
}
