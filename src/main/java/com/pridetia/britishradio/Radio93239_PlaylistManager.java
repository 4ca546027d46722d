/*
 * Loads, expands and saves one playlist on an IntentService worker thread, handling one intent at
 * a time. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can report progress
 * to other components. Results leave as local broadcasts that carry the filename, the playlist id
 * or the status name. The loaded or expanded playlist is kept in a static field, so an expand or
 * save intent works on whatever an earlier load, expand or setCurrentPlaylist left there. Cancel
 * intents are caught in onStartCommand, which flags the loader and the expander while
 * onHandleIntent is still running.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93239_PlaylistManager extends IntentService {
    private static final String BASE_NAME = "com.pridetia.britishradio.Radio93239.PlaylistManager";
    private static final String EXTRA_BASE = "com.pridetia.britishradio.PlaylistManager.extra";
    public static final String FILENAME_EXTRA = EXTRA_BASE + ".FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_BASE + ".PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_BASE + ".FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_BASE + ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA = EXTRA_BASE + ".STATUS";
    private static final String ACTION_BASE = BASE_NAME + ".action";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + ".LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + ".EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + ".SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_BASE + ".CANCEL";
    private static final String BROADCAST_BASE = BASE_NAME + ".broadcast";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expand, or through setCurrentPlaylist, and is null until one of those runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus call. broadcastError and the not-loaded broadcast read it, so
     * each path sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // until the service performs some action
    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on another thread,
     * can cancel the loader or expander now in use.
     */
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand. onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled; // Cancellation request flag

    /**
     * Created in onCreate, and every broadcast in this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio93239_PlaylistManager() {
        super("Radio93239_PlaylistManager");
    }

    // helper method for constructing intents for this service

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component, so the intent reaches only this service.
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93239_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra is held to one day.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    /**
     * Returns null on cancellation, failure, a stale file or a missing file; every null path
     * except cancellation inside the loader records a status first, which the caller
     * then reports in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                worker.load(this, filename);
                if (worker.isCancelled())
                    return null;
                if (worker.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - worker.timestamp;
                // Only a positive limit is enforced. With a limit of 86400000 and a timestamp
                // 172800000 ms old, the age exceeds the limit and the result is STALE. A timestamp
                // in the future gives a negative age, which is also STALE.
                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = worker.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist before the caller stores it as current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * Reads the status the service last committed, or UNKNOWN if none has been written. setStatus
     * stores enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The preferences file name followed by a dot, which is also the prefix of the action and
     * broadcast names.
     */
    public static String getBasePrefix() {
        return BASE_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING and an
     * error broadcast. Only a completed write reports SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in worker so that a cancel or onDestroy can reach it during the
            // write.
            worker = new Playlist.PlaylistLoader(playlist);
            if (worker == null) {
                return;
            }
            try {
                worker.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(savedIntent);
                // Skips the error path below.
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
        // commit writes synchronously, so a readStatus call from elsewhere sees the new value as
        // soon as this returns.
        SharedPreferences sharedPrefs = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name. The filename and playlist id are added only when not null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // The onCreate method runs once at the creation of the service, before onHandleIntent is called. It is typically
    // used to do one-time initializations.

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // The onDestroy method runs once right before the service is destroyed; here it cancels unfinished work.

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write begun by savePlaylist
        // is left to finish. Pending or running expansions are cancelled.
        if (status != PlaylistStatus.SAVING && worker != null && (worker.isLoading() || worker.isSaving()))
            worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // The Intent parameter to onHandleIntent is what was passed in to Context.startService(Intent)

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The action decides the branch. An intent with any other action, a cancel intent
            // included, does nothing here.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Only intents built without this extra get the one-day limit.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L); // Which defaults to 1 day

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation wins over a result: a playlist loaded just before a cancel arrives
                // is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (worker != null && worker.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist recorded, such as NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to the static field does not affect
                // this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Missing ids default to 0, which getStringArray cannot resolve, so an expand
                    // intent needs all four array ids.
                    int fileResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titleResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off. A null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel flagged before this point stops the expansion without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so onStartCommand can cancel it mid-expansion. The
                            // current playlist's description, language, category and image URL are
                            // copied over before expanding.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descriptions = r.getStringArray(descriptionResId);
                                String[] types = r.getStringArray(typeResId);
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion discards any result and reports
                    // CANCELLED_EXPANDING with the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. Then the expanded playlist replaces the
                        // current one and is broadcast under its own id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current, and a null one reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled here, on the calling thread, so that they take effect while
    // onHandleIntent is still busy with an earlier request

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Written from this thread while onHandleIntent may be mid-load. The field is
                // volatile, so the worker thread sees the change.
                cancelled = true;
                if (worker != null) {
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, whose onDestroy then cancels any unfinished loader or
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
