/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand handles cancel requests on the
 * main thread by flagging the volatile cancelled, loader and expander fields that the worker
 * checks. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static getStatus, isLoading, isExpanding and isSaving helpers can read progress from any
 * context. The static currentPlaylist passes work between steps: a load stores it, an expand reads
 * and replaces it, and a save writes it out, while loaded and expanded playlists are also handed
 * to AudioService.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists off the UI thread.
 */
public class Radio93399_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93399.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
    /**
     * Drops the last character of ACTION_PREFIX, its trailing dot, so
     * "com.pridetia.britishradio.Radio93399.PlaylistManager." becomes
     * "com.pridetia.britishradio.Radio93399.PlaylistManager", which names the private preferences
     * file holding the status.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,  ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the PlaylistStatus constant's name.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered with
     * it in this process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Package-visible key for the PlaylistStatus name carried by BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so once set it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError reads it, so each caller sets the status
     * just before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with setCurrentPlaylist
     * and getCurrentPlaylist; load and expand replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander in use are kept in fields so onStartCommand and onDestroy can mark
     * them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio93399_PlaylistManager() {
        super("Radio93399_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit;
     * without this extra, onHandleIntent would fall back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading fails, is cancelled or the file is older
     * than maxAgeMillisecs; it records FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the
     * status unchanged on cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                final long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a timestamp 3,600,000 ms before currentTime and an
                    // 86,400,000 ms limit, fileAge is 3,600,000 and the playlist is FRESH; a
                    // timestamp after currentTime gives a negative age, which is STALE unless the
                    // limit is 0 or less.
                    final long fileAge = currentTime - loader.timestamp;

                    if (maxAgeMillisecs <= 0l || (fileAge >= 0l && fileAge <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the freshly loaded playlist here, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, caught before the broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }


    /**
     * Reads the persisted status rather than the field, so it works from any context even when no
     * service instance exists; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,  PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts BROADCAST_PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException instead gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,  null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping the playlist replaces the loader field, so a cancel request
            // or onDestroy now reaches this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,  filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,  null);
                }
            }
        }
    }

    /**
     * Updates the field and commits the name synchronously on the calling thread, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name and, when non-null, the filename and
     * playlist id.
     */
    private void broadcastError(final String filename,  final String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,  status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,  filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving each report true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load is marked cancelled when the service is destroyed, but not while the
        // status is SAVING, so a running save is left alone; a running or pending expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, dispatching on the action;
     * null intents and unknown actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // shows as loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,  null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The load counts as cancelled if the cancel flag is set, the loader was
                    // cancelled or the last expander was cancelled; any of these gives
                    // CANCELLED_LOADING and an error broadcast instead of a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            //
                            // Broadcast an Intent announcing that the playlist has been loaded.
                            //
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist, which a
                                // later expand request starts from.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, telling receivers why no playlist came
                            // back.
                            broadcastIntent.putExtra(EXTRA_STATUS,  status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,  null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist; with none set it ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when absent, and all four are read with
                    // getStringArray, which throws Resources.NotFoundException for an ID it cannot
                    // find, so requests must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =  intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the extra's value
                    // and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;

                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the playlist's id and name, and the
                            // following lines copy description, source, category and genre, so the
                            // expanded playlist keeps that metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;

                                currentExpander.description = playlist.description;
                                currentExpander.source = playlist.source;
                                currentExpander.category = playlist.category;
                                currentExpander.genre = playlist.genre;
                                // A cancel from onStartCommand or onDestroy reaches this expander
                                // through the expander field while expand runs.
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is dropped and not broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //
                        // Broadcast an Intent announcing that the playlist has been expanded.
                        //
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        //
                        // If the request asks for it, save the expanded playlist.
                        //
                        if (saveAfterExpanding) {
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null,  playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null,  (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // filename still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,  intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        //
        // Cancel requests are handled here, before they are queued for onHandleIntent().
        //
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread while a request may be running on the worker thread;
            // onHandleIntent checks it after loading and before expanding.
            cancelled = true;

            if (loader != null) {
                // Setting the state directly marks the running loader cancelled, which
                // loadPlaylist and onHandleIntent see through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy; the cancel intent is
            // still passed to super and queued, where onHandleIntent does nothing with it.
            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
