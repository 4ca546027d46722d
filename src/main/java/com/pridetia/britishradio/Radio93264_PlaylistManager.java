/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Load, expand and save are dispatched in
 * onHandleIntent. Cancel is handled at once in onStartCommand: it sets flags, stops the running
 * loader or expander, and stops the service without waiting behind queued work. Every status
 * change goes through updateStatus into both the volatile field and shared preferences, so the
 * static readStatus helpers can query progress from any component. The static currentPlaylist is
 * read by expand and save and replaced by successful load and expand.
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

public class Radio93264_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93264.PlaylistManager.";

    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
     * constants rather than build keys from the prefix.
     */
    final static String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * Drops only the final '.' of the prefix to get the preferences file name that updateStatus
     * writes and readStatus reads.
     */
    private final static String STATS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private final static String PREF_STATUS = "STATUS";

    /**
     * Static because an IntentService instance is destroyed once its queue is empty; a later
     * expand or save handled by a new instance still finds the playlist here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch the loader on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent and never reset, so any load or expand this instance handles
     * afterwards ends as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the status; other components see only the persisted copy through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so cached data of any age is
     * accepted. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93264_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns the playlist only on success, after setting FRESH and notifying AudioService;
     * otherwise it returns null. On cancel it leaves the status untouched, and onHandleIntent then
     * sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus loaderStatus = null;

            try {
                // Taken before load() so cache age is measured from when the request began, not
                // from when the read finished.
                final long startTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) {
                    // Cancelled; nothing has been loaded.
                } else if (playlistLoader.hasFailed()) {
                    // If we get here, no file has been loaded.
                    loaderStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // Example: a timestamp 1,000 ms before startTime gives cacheAge 1,000, which
                    // passes the one-day limit of 86,400,000 ms; a timestamp after startTime gives
                    // a negative age and counts as stale.
                    final long cacheAge = startTime - playlistLoader.timestamp;

                    if (maxCacheAgeMillis > 0L && (cacheAge < 0L || cacheAge > maxCacheAgeMillis)) {
                        // The data loaded from cache is stale.
                        updateStatus(PlaylistStatus.STALE);

                        // Returns early, so loaderStatus stays null and STALE is not overwritten;
                        // onHandleIntent then broadcasts NOT_LOADED carrying STALE.
                        return null;
                    } else {
                        playlist = playlistLoader.createPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                loaderStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loaderStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Null on success, stale and cancel, whose statuses are either already set or set by
            // the caller.
            if (loaderStatus != null) {
                updateStatus(loaderStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been stored yet. A stored
     * string that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(STATS_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio93264_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Null playlist, null filename or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader that writes the file, which also makes it
     * the loader a cancel would reach.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED and its broadcast happen only if save() returned without throwing.
                    updateStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field first, then persists it; commit() writes synchronously, so once this returns,
     * readStatus in another component sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(STATS_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Set a preference.
                editor.putString(PREF_STATUS, newStatus.name());

                // Commit the edits.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call updateStatus before this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Something went wrong.
        final Intent intent = new Intent();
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each helper reads preferences afresh rather than the instance field, so it works without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio93264_PlaylistManager() {
        super("Radio93264_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a file write is not cut off; a pending or
        // running load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; cancel intents also reach here but
     * have already been acted on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day,
                // which still fits in an int before widening.
                final long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);

                    // Cancellation is checked after loading and wins even if a playlist came back,
                    // so a cancelled load never becomes currentPlaylist.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String failedId = null;

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Remembered so every later error broadcast names the playlist that was being
                    // expanded.
                    failedId = playlist.id;

                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename other than "". A null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If we've already been cancelled, don't bother to begin expanding.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);

                                final String[] titles = resources.getStringArray(titlesResId);

                                final String[] descriptions = resources.getStringArray(descriptionsResId);

                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its creator, info, annotation and image.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;

                                expanded = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand() is checked before the result is used,
                    // so a partial result is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedId);
                    } else if (expanded != null) {
                        // Order: EXPANDED, then AudioService, then currentPlaylist and the
                        // broadcast, then the optional save. The save's SAVING and SAVED statuses
                        // replace EXPANDED.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, savePlaylistFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, failedId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. With nothing loaded yet, savePlaylist gets
                // null and reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here. The onStartCommand() already cancelled.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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

        return super.onStartCommand(intent, flags, startId);
    }
}
