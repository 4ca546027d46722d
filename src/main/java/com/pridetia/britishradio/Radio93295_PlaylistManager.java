/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action, and each path writes a
 * PlaylistStatus both to the status field and to shared preferences, so other components can poll
 * progress through readStatus and the is* helpers. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read from it, so a load or
 * setCurrentPlaylist call must come first. Cancel requests are handled in onStartCommand on the
 * main thread, which sets flags that the worker checks after each step.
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

public class Radio93295_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix, but the EXTRA_ keys use a separate literal prefix
     * without the Radio93295 part, so getActionPrefix matches actions and broadcasts but not
     * extras.
     */
    private static final String PACKAGE_NAME = "com.pridetia.britishradio.Radio93295";
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; a successful load, a successful expand or
     * setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it, so every later load or expand on this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the most recent loader from a load or a save, so onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Broadcasts read this in-memory copy; setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status;

    public Radio93295_PlaylistManager() {
        super("Radio93295_PlaylistManager");
        // The UNKNOWN set here lives only in memory; preferences keep whatever status was last
        // written until setStatus runs again.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent className = new Intent(ACTION_LOAD, null, context, Radio93295_PlaylistManager.class);
        className.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept a file of any age through its maxAge <= 0
        // branch; without this extra onHandleIntent would default to 24 hours.
        className.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return className;
    }

    /**
     * Returns the loaded playlist only when the file opened and is fresh enough; in every other
     * case it records a status (STALE, NOT_FOUND, ERROR_LOADING) and returns null. A cancelled
     * open returns null without changing the status; a failed open records ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load; a file saved 1000 ms before the start has age 1000 however long the read
                // takes.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    if (!this.playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long timestamp = this.playlistStore.timestamp;
                long age = currentTimeMillis - timestamp;
                // Example: with maxAge 86400000, a timestamp 90000000 ms old gives age > maxAge
                // and the file is STALE; a timestamp in the future gives a negative age, which is
                // also STALE unless maxAge <= 0.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    Playlist loaded = this.playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(loaded);
                    return loaded;
                }
                setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the persisted status, so it works from any component without binding and returns
        // UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the stored
        // text is not a constant name.
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        // Example: prepending this to "action.LOAD" yields ACTION_LOAD.
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null file name is left out of the error broadcast; an empty one is sent as an
            // empty string.
            broadcastError(fileName, null);
            return;
        }
        // SAVING is stored before the write so isSavingOrExpanding reports true during it, and so
        // that onDestroy does not mark the loader cancelled mid-save.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(STATUS, playlistStatus.name());
                // commit writes synchronously, so a receiver calling readStatus after any
                // broadcast sees the status set before it.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind from this status, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, so they reflect the last value written, even by
        // an earlier service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this instance; the framework runs onCreate before
        // onStartCommand and onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Example: status LOADING while the loader is loading marks it CANCELLED; status SAVING
        // leaves it untouched so a save is not cut short.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isLoading() && !this.playlistStore.isSaving()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used when the intent has no max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation takes precedence over a result: currentPlaylist is not replaced,
                // even though loadPlaylist may already have notified AudioService.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    Playlist playlist = loaded;
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status can only be STALE, NOT_FOUND or ERROR_LOADING, because
                    // cancelled loads are caught above.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the source fixed even if setCurrentPlaylist runs
                // meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist expanded;
                    String playlistId = source.id;
                    // An absent resource id defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must pass
                    // all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name passes this check, because null is not equal to "", and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // This check runs before any resources are read or an expander is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the source's metadata, then expands the four
                                // arrays, which it receives side by side.
                                this.playlistExpander.title = source.title;
                                this.playlistExpander.description = source.description;
                                this.playlistExpander.author = source.author;
                                this.playlistExpander.genre = source.genre;
                                expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancelled expander takes precedence over any expanded result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast and
                        // before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later ACTION_SAVE writes the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same worker pass, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // By the time a cancel intent reaches the worker, onStartCommand has already acted
                // on it.
                boolean equals = ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so cancellation takes effect
        // at once rather than waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // active.
            stopSelf();
        }
        // Calling super still queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
