/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Each request arrives
 * as an Intent, is handled one at a time on the worker thread by onHandleIntent, and its result
 * goes out as a local broadcast carrying the filename, playlist id or status name. Every step
 * records a PlaylistStatus twice: in a volatile field and in a private SharedPreferences file, so
 * the static helpers can read progress from any ContextWrapper. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests use as their source.
 * Cancel requests are acted on in onStartCommand on the main thread, which marks the active loader
 * or expander as cancelled.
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

public class Radio93294_PlaylistManager extends IntentService {

    // public constants
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93294.PlaylistManager.";

    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_ID      = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES        = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES       = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES      = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME    = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; zero or a negative value makes loadPlaylist accept a file of any age.
     */
    public static final String EXTRA_MAX_AGE     = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS      = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    // preferences file
    private static final String SHARED_PREFS_FILENAME = "com.pridetia.britishradio.Radio93294.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name() and readStatus reads it back.
     */
    private static final String STATE = "STATUS";

    // state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset, so every later LOAD or EXPAND handled by this
     * instance takes the cancel branch.
     */
    private volatile boolean cancelled;

    // subcomponents
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    // data
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, before any intent is handled, because every result goes out through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio93294_PlaylistManager() {
        super("Radio93294_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept any age, overriding the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio93294_PlaylistManager.ACTION_LOAD, null, context, Radio93294_PlaylistManager.class);
        intent.putExtra(Radio93294_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio93294_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed, and sets the
     * matching status in every case except cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        storage = new Playlist.PlaylistLoader();
        Playlist book = null;
        if (storage != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: timestamp 1,000 and now 5,000 give age 4,000, accepted when maxAge
                    // is 0 or at least 4,000.
                    long age = now - storage.timestamp;
                    // A negative age, from a timestamp later than now, is rejected unless maxAge
                    // is 0 or less.
                    if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
                        book = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(book);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        book = null;
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return book;
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise the stored name is parsed back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences state = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (state != null && state.contains(STATE)) {
            status = PlaylistStatus.valueOf(state.getString(STATE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast. Success returns early, so only failures reach the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is stored before the write, so isSavingOrExpanding reports it and onDestroy
            // leaves the save running.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent played = new Intent();
                played.setAction(BROADCAST_PLAYLIST_SAVED);
                played.addCategory(Intent.CATEGORY_DEFAULT);
                played.putExtra(Radio93294_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(played);
                return;

            } catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING status and error broadcast
                // below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences state = this.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(STATE, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS reads the status field, so callers set the failure status before calling this.
     */
    private void sendError(String filename, String playlistId) {

        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on destroy, but a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any unfinished expander is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename check, so isLoadingOrExpanding is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancel checks come before the result, and a cancelled expander left from an
                    // earlier EXPAND also counts.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent played = new Intent();
                            played.setAction(BROADCAST_PLAYLIST_LOADED);
                            played.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load.
                            currentPlaylist = playlist;

                            played.putExtra(EXTRA_FILENAME, filename);
                            played.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(played);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel, so
                        // EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent played = new Intent();
                        played.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        played.addCategory(Intent.CATEGORY_DEFAULT);
                        played.putExtra(EXTRA_STATUS, status.name());
                        played.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(played);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String bookId = null;
                // Taken once from the static field, so the source stays the same even if
                // setCurrentPlaylist runs during the expand.
                Playlist source = currentPlaylist;
                boolean saveAfter = false;
                if (source != null) {
                    bookId = source.id;
                    // A missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must pass all four ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and name from the source, and the lines below
                            // copy description, language, genre and image URL.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = source.description;
                                expander.language = source.language;
                                expander.genre = source.genre;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel has already been reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, bookId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist built from the source.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Runs after the expanded broadcast; savePlaylist sends its own saved or
                        // error broadcast.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, bookId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                    // do nothing, handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect while the
     * worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // Sets the loader state directly to CANCELLED, which its isCancelled check
                    // then reports.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
