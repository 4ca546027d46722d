/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and keeps the latest result in a static field that callers share. Each step sets a
 * PlaylistStatus that is also written to private shared preferences, so the static helpers can
 * report progress from any context without reaching the service instance. Results and failures go
 * out as local broadcasts carrying the filename, playlist id or status name. Cancel requests are
 * caught in onStartCommand on the main thread, because onHandleIntent would only see them after
 * the current job had finished.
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

public class Radio93358_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service: load and expand replace it on success, expand reads
     * it as its source, and save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Load Action: load playlist from specified file, if it is sufficiently fresh
     */
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93358.PlaylistManager.action.LOAD";

    /**
     * Expand action: expand the current playlist using string array resources of files, titles,
     * descriptions and track types
     */
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93358.PlaylistManager.action.EXPAND";

    /**
     * Save playlist to file
     */
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93358.PlaylistManager.action.SAVE";

    /**
     * Cancel loading/expansion/save
     */
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93358.PlaylistManager.action.CANCEL";


    /**
     * Filename of the playlist file
     */
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of playlist in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Whether the expanded playlist is saved to the given filename
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource id of String Array containing the files of the expanded playlist
     */
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id of String Array containing titles of media that files will play
     */
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id of String Array containing textual descriptions of media that files will play
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of String Array containing track types in playlist
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Playlist has been loaded from file
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Playlist not loaded from file
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Loading, expanding or saving the playlist failed or was cancelled
     */
    private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.ERROR";

    /**
     * Playlist has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Id of the playlist, sent with PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the current status, sent with PLAYLIST_NOT_LOADED and ERROR broadcasts
     */
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError also sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on the worker thread for each request, but marked cancelled from onStartCommand and
     * onDestroy on the main thread, so both are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel request in onStartCommand; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Names the preferences file that holds the status, and also serves as the prefix returned by
     * getActionPrefix.
     */
    private final static String PLAYLIST_PREFS_NAME = "com.pridetia.britishradio.Radio93358.PlaylistManager";

    private final static String PLAYLIST_PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    public Radio93358_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio93358_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check, so the file is used whatever
        // its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns a built playlist only when the loader finished and the file is fresh enough. Every
     * other outcome returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled loader returns null without changing status, and onHandleIntent
     * then reports it as a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A finished or failed loader has produced nothing to build, so null is returned;
                // a failure is recorded as ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // was cancelled or did not complete so just return null
                    return playlist;
                }
                // Example: with a max age of 86400000 (one day) and a timestamp 7200000 ms old,
                // 7200000 lies between 0 and the limit, so the result is FRESH. A negative age,
                // from a timestamp in the future, counts as STALE unless the max age is 0 or less.
                long lastModifiedAge = currentTimeMillis - playlistLoader.timestamp;
                if ((maxAgeMillis <= 0) || ((lastModifiedAge >= 0)
                        && (lastModifiedAge <= maxAgeMillis))) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when nothing has been written yet. The
     * stored string must be the name of a PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_PREFS_NAME + ".";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist Playlist that becomes the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file
     *
     * @param playlist Playlist to save
     * @param filename Filename under which Playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so that the loader's save routine writes it; this
            // also replaces the loader that onDestroy and cancel requests act on.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                if (false) throw new IOException();
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments were unusable or save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences copy in step. commit writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which stage failed or was cancelled; filename
        // and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any context without
     * a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save under way is not marked
        // cancelled. The expander is cancelled whenever it is running or pending.
        if (((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread, one Intent at a time.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}; may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrives during loading wins over the result, so even a loaded
                // playlist is reported as CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);

                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist so the whole expansion works from one
                // source.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // All four ids must name string array resources; 0 is used when an extra is
                    // missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves the flag in
                    // charge, and savePlaylist then rejects null with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the current playlist's id and name, and copies
                            // its four prefixes, so the expanded entries use the same prefixes.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.filePrefix = p.filePrefix;
                                playlistExpander.titlePrefix = p.titlePrefix;
                                playlistExpander.descriptionPrefix = p.descriptionPrefix;
                                playlistExpander.trackTypePrefix = p.trackTypePrefix;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during expand discards its result, even if build
                    // returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist, which the
                        // broadcast below also carries.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, so its SAVING and SAVED or
                        // ERROR_SAVING statuses overwrite EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but only for a valid playlist and
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so it can mark the active loader and expander
        // while the worker is still busy with an earlier intent. stopSelf then ends the service,
        // and its onDestroy also cancels pending work.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, but onHandleIntent simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
