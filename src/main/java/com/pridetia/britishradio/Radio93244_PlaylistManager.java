/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and keeps it
 * only if it is fresh enough, EXPAND rebuilds the shared current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static helpers can report progress
 * without reaching the service. Results go out as local broadcasts: a loaded, not-loaded, expanded
 * or saved action, or an action ending in ERROR that carries the status name. The static
 * currentPlaylist is the state that passes from a load to a later expand or save. A CANCEL is
 * handled in onStartCommand on the main thread while requests run on the worker thread, so the
 * flags and helpers it touches are volatile and visible across threads.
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

public class Radio93244_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; each request action below is this string followed by action and
     * a verb.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93244.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93244.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93244.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93244.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93244.PlaylistManager.action.SAVE";

    /**
     * The error broadcast action is built where it is sent, as this prefix plus ERROR; the four
     * result actions below share the same prefix.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * STATUS and the four EXPAND resource-id extras are built from this prefix where they are
     * used, so senders and receivers must use the same string, which lacks the Radio93244 part
     * that the action names carry.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read in milliseconds; zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file; its STATUS key holds the name of the last
     * PlaylistStatus that setStatus wrote.
     */
    private static final String SHARED_PREFS = "com.pridetia.britishradio.Radio93244.PlaylistManager";

    /**
     * Last status this instance set; broadcasts copy it into their STATUS extra, and onDestroy
     * checks it so that a save can keep running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances and static callers: set by a successful load or expand and by
     * setCurrentPlaylist, and read as the base for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced on each load and each save, so onStartCommand and onDestroy can mark the latest one
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL and never reset in this instance, so a later LOAD or EXPAND handled by
     * the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast goes through it, so results reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager localBroadcaster;

    public Radio93244_PlaylistManager() {
        super("Radio93244_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so loadPlaylist accepts
     * the stored playlist however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and its
     * timestamp is within maxAge; otherwise it returns null with status STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled loader that has not failed leaves status at LOADING, and the caller
     * then changes it.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist loadedPlaylist = null;
        if (( loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before load, so age is measured from the start of loading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp two hours before now gives an age of 7,200,000 ms,
                    // which the one-day default of 86,400,000 accepts; a timestamp in the future
                    // gives a negative age, which is rejected unless maxAge is zero or less.
                    final long age = now - loader.timestamp;
                    if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller sets currentPlaylist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status last committed by any instance, from any context, and gives UNKNOWN when
     * none is stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND uses as its base and a later SAVE
     * writes.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio93244_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy leaves this save's loader
        // alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent notification = new Intent();
            notification.setAction(ACTION_PLAYLIST_SAVED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            notification.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(notification);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the static is-checks see the new status
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast, so callers set the error status before calling
     * this; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent notification = new Intent();
        notification.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(notification);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they give the last status any
     * instance stored, even when no instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any request is handled, because every broadcast path uses it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading (but not saving) and expanding.

        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * LOAD, EXPAND and SAVE each set an in-progress status first and end with a final status and a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000l * 60l * 60l * 24l));
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation overrides whatever loadPlaylist returned, even a loaded playlist; an
            // expander left over from an earlier EXPAND in this instance is checked as well.
            if (cancelled
                    || ((loader != null) && (loader.isCancelled()))
                    || ((expander != null) && (expander.isCancelled()))
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent notification = new Intent();
                    notification.setAction(ACTION_PLAYLIST_LOADED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load leaves the
                    // previous playlist in place for EXPAND and SAVE.
                    Radio93244_PlaylistManager.currentPlaylist = playlist;
                    notification.putExtra(EXTRA_FILENAME, filename);
                    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(notification);
                }
            } else {
                final Intent notification = new Intent();
                notification.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why loading failed.
                notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                notification.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(notification);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist set earlier by a load, an expand or setCurrentPlaylist;
            // without one it fails and sends neither a filename nor an id.
            final Playlist basePlaylist = Radio93244_PlaylistManager.currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = basePlaylist.id;
            // Each id names a string array; a missing extra gives 0, for which getStringArray
            // throws Resources.NotFoundException.
            final int trackFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and is turned off for an
            // empty filename; a null filename still passes here, and savePlaylist then refuses it.
            final boolean save = (("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                final Resources res = getResources();
                if (res != null) {

                    // The new expander takes the base playlist's id and name, and its description,
                    // source, category and language are copied below, so the expanded playlist
                    // keeps the base's identity.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(trackFilesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander activeExpander = expander;
                        activeExpander.description = basePlaylist.description;
                        activeExpander.source = basePlaylist.source;
                        activeExpander.category = basePlaylist.category;
                        activeExpander.language = basePlaylist.language;
                        Playlist expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                        }
                    }
                }
            }

            // Checked after expanding because a CANCEL can arrive while expand runs; in that case
            // currentPlaylist is kept and no EXPANDED broadcast is sent.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist changes and
                // before the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent notification = new Intent();
                    notification.setAction(ACTION_PLAYLIST_EXPANDED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio93244_PlaylistManager.currentPlaylist = playlist;
                    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(notification);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or an error.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; with none set, savePlaylist ends in
            // ERROR_SAVING.
            savePlaylist(Radio93244_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, so a CANCEL can flag
     * the running loader and expander, and the worker then reports cancellation. The CANCEL is
     * still passed to super, where it is queued and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent == null) || (!ACTION_CANCEL.equals(intent.getAction()))) {
            return super.onStartCommand(intent, flags, startId);
        }
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
