/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through LocalBroadcastManager broadcasts and a STATUS string kept in
 * private SharedPreferences. A load reads a file through Playlist.PlaylistLoader, checks its
 * timestamp against a maximum age, and on success hands the playlist to AudioService and stores it
 * in the static currentPlaylist. An expand rebuilds that current playlist from four string-array
 * resources through Playlist.PlaylistExpander, publishes the result the same way and can save it
 * afterwards. Because expand and save read currentPlaylist, they need a successful load or a
 * setCurrentPlaylist call first. Cancel requests are caught in onStartCommand on the main thread,
 * so they can flag the running loader or expander while onHandleIntent is still busy.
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
public class Radio93464_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; each starts with the prefix returned by getActionPrefix.
     */
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93464.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93464.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93464.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93464.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them; they share the same prefix as the actions.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private preferences file that holds the last status under the key STATUS, which
     * getStatus reads back so other components can poll progress.
     */
    private static final String SHAREDPREFS_NAME = "com.pridetia.britishradio.Radio93464.PlaylistManager";

    /**
     * Extra keys; unlike the action strings these lack the Radio93464 segment, so senders must use
     * these constants rather than building keys from getActionPrefix.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * Last status passed to setStatus; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The task objects of the request in progress are kept in fields so the main thread can cancel
     * them, and are volatile for the same cross-thread visibility.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;
    /**
     * Set on the main thread by a cancel request and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Playlist most recently loaded or expanded; static so it outlives each service instance,
     * since IntentService stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the common prefix of the action and broadcast strings, letting receivers match them
     * by prefix.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93464.PlaylistManager.";
    }

    /**
     * Names the worker thread that IntentService creates to run onHandleIntent.
     */
    public Radio93464_PlaylistManager() {
        super("Radio93464_PlaylistManager");
    }

    /**
     * Broadcasts an "Error" message to anyone listening for it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers why the request failed, for example ERROR_SAVING or
        // CANCELLED_LOADING; filename and playlist id are added only when non-null, so receivers
        // must treat both as optional.
        intent.putExtra(Radio93464_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(Radio93464_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Radio93464_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the specified {@link Playlist} to persistent storage, then notifies all
     * observers that the operation has completed.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist, a null filename or an empty filename fails before any storage access,
        // with ERROR_SAVING and an error broadcast carrying whatever filename was given.
        if (null == currentPlaylist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to write and kept in store so onDestroy can see
        // it; onDestroy skips cancelling while the status is SAVING, letting a save finish.
        store = new Playlist.PlaylistLoader(currentPlaylist);
        if (null != store) {
            try {
                // Only when save returns without an IOException does the status become SAVED and
                // PLAYLIST_SAVED go out; an IOException instead gives ERROR_SAVING and an error
                // broadcast.
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio93464_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Loads the {@link Playlist} corresponding to {@code filename} from persistent
     * storage, and hands the completed {@link Playlist} instance to {@link AudioService}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader for each request replaces the earlier one in store, so a cancel reaches
        // only the current load.
        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                // The time is taken before the file is read, so the age below does not include the
                // loading time.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load returns null without changing the status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING; a failed load sets
                // ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - store.timestamp;
                // A maxAgeMillis of zero or less turns the age check off. Otherwise a timestamp in
                // the future (negative age) or one older than the limit marks the file STALE and
                // no playlist is built; for example, with the default limit of 86400000 ms, a file
                // saved 90000000 ms ago is stale.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file is turned into a Playlist and passed to AudioService,
                    // before the caller broadcasts it.
                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Records the status both in the field and in preferences; commit writes synchronously on the
     * calling thread, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Read by the expand and save actions as their input playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the {@code PlaylistStatus} that corresponds to the currently
     * saved value of the {@code STATUS} preference.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            if (sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf needs the stored text to be an exact PlaylistStatus name; setStatus
                // stores status.name(), which matches.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * These checks read the stored status, so they work from any context without a service
     * instance; for example, a stored LOADING makes isLoadingOrExpanding true and
     * isSavingOrExpanding false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that starts this IntentService to load the specified playlist.
     * <p>
     * See the {@code loadPlaylist} method for more information.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93464_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started this way accepts a file
        // of any age; without this extra, onHandleIntent would use 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance, before any intent reaches onStartCommand or onHandleIntent,
        // because every request path sends broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is marked CANCELLED
        // directly, and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && null != store) {
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancels any outstanding load or expand tasks
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still working on an earlier request.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != store) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service; the cancel intent is still handed
                // to super.onStartCommand for queueing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the age limit is 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel checks come after loadPlaylist, so a cancel during a load that
                    // still produced a playlist discards it, reports CANCELLED_LOADING and skips
                    // the loaded broadcast.
                    if (cancelled ||
                            (null != store && store.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so expand and save
                        // use the new playlist only from this point.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING alike; the
                    // PLAYLIST_NOT_LOADED broadcast carries the status so receivers can tell them
                    // apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;

                // Expansion needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and an error
                // broadcast carrying no filename or id.
                if ((playlist = getCurrentPlaylist()) == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Callers must supply all four string-array ids; a missing one becomes 0, which is
                // not a usable resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag set and a filename other than the empty string;
                // a null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // A cancel already flagged skips the expansion entirely and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (!cancelled && (null != playlist)) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The current index, shuffle, repeat and position are copied onto the
                            // expander so the rebuilt playlist keeps the current playback state.
                            expander.currentIndex = playlist.currentIndex;
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;
                            expander.position = playlist.position;
                            // The four arrays are passed in files, titles, descriptions, track
                            // types order, and build turns the expanded result into the new
                            // Playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // A cancel that arrived while expand was running is checked before the result is
                // used, so a cancelled expansion is neither published nor saved.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast, then the optional save runs, moving the
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist or no filename
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
