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
 * An IntentService helper class to load, expand if need be, and save the current playlist.
 */
public class Radio93419_PlaylistManager extends IntentService {
    /**
     * Every action constant and the preference name are built from this prefix in the static
     * block, so changing it changes every action string that callers and receivers must match.
     */
    static final String ACTION_PREFIX;   // prefix for all actions
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;

    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;

    private static final String PREFERENCES_NAME;       // name for this service's preferences
    private static final String PREFERENCES_KEY_STATUS; // current status of the loader or expander

    // Broadcast actions and parameters
    private static final String ACTION_PREFIX_BROADCAST;
    private static final String ACTION_PLAYLIST_LOADED;
    private static final String ACTION_PLAYLIST_NOT_LOADED;
    private static final String ACTION_PLAYLIST_EXPANDED;
    private static final String ACTION_PLAYLIST_SAVED;
    private static final String ACTION_ERROR;

    /**
     * 86400000 ms is 24 h × 60 min × 60 s × 1000 ms. This is only the fallback when a load intent
     * carries no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;  // re-load playlist if its older than 24hrs

    static {
        final String pkg = "com.pridetia.britishradio";
        ACTION_PREFIX = pkg + ".Radio93419.PlaylistManager.";
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        EXTRA_FILENAME = pkg + ".PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = pkg + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = pkg + ".PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = pkg + ".PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = pkg + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = pkg + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = pkg + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_PLAYLIST_ID = pkg + ".PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_STATUS = pkg + ".PlaylistManager.extra.STATUS";
        PREFERENCES_NAME = pkg + ".Radio93419.PlaylistManager";
        PREFERENCES_KEY_STATUS = "STATUS";  // preference key to use for current status
		ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
		ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
		ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
		ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
		ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
		ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    }

    // Last loaded or created playlist.
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager; // for broadcasting Intents
    private volatile boolean cancelled; // whether the last operation was cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // last status
    private volatile Playlist.PlaylistLoader loader; // currently active PlaylistLoader
    private volatile Playlist.PlaylistExpander expander; // currently active PlaylistExpander

    public Radio93419_PlaylistManager() {
        super("Radio93419_PlaylistManager");
    }

    /**
     * Create an Intent for loading a specified playlist, with a max age of 0, so that the
     * loaded playlist is never treated as stale.
     * @param context       context
     * @param filename      playlist filename
     * @return  new Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio93419_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAge is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load playlist
        return intent;
    }

    /**
     * Load a playlist, given a specific filename and max age. If maxAge is positive and the
     * loaded file is older than it, the playlist is reported as stale.
     * @param filename  filename to fetch the playlist from
     * @param maxAge    max. age (millisecs), anything older than this is stale
     * @return  instance with loaded playlist items, or null if failed to load, or age > maxAge
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader is stored in a volatile field so onStartCommand and onDestroy can flag it
        // cancelled from another thread while load() runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            IOException ex = null;
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            try {
                // The time is taken before load() starts, so a slow load does not make the file
                // look older than it was when requested.
                long time = System.currentTimeMillis();
                loader.load(Radio93419_PlaylistManager.this, filename);

                // If the playlist was loaded, compare the time of the load request to the
                // playlist's last modified time.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // if we are checking for playlist age, compare
                    long diff = time - loader.timestamp;
                    // A negative difference means the file's modified time is in the future, which
                    // is treated as stale too. For example, with maxAge 86400000 and the file
                    // modified 90000000 ms before the request, the difference exceeds maxAge and
                    // null is returned.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;  // abort loading
                    }

                    // AudioService is given the new playlist only after the age check passes, so a
                    // stale file never replaces what it is playing.
                    playlist = loader.createPlaylist(Radio93419_PlaylistManager.this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // update the playlist that the AudioService has
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                ex = e;
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                ex = e;
            } finally {
                // Status is written here when an exception was caught, or when the loader reports
                // failure without one. On a cancelled load, the status stays LOADING as set by the
                // caller.
                if (ex != null) {
                    setStatus(status);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }  // end loader exists
        return playlist;
    }

    /**
     * Get the current status.
     * @param   context context
     * @return  current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Radio93419_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws if the stored string is not a PlaylistStatus name, so only enum names may
        // be written under this key.
        if (prefs != null && prefs.contains(Radio93419_PlaylistManager.PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    Radio93419_PlaylistManager.PREFERENCES_KEY_STATUS, status.name()));
        }
        return status;
    }

    /**
     * Get an action prefix string.
     * @return  prefix
     */
    public static String getActionPrefix() {
        return Radio93419_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist  playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist, signalling completion via an intent broadcast, specifying the filename.
     * @param playlist    playlist to save
     * @param filename  filename to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Wrap the playlist in a loader for saving
        setStatus(PlaylistStatus.SAVING);  // flag that we are busy
        // Replacing the field means a cancel arriving now flags this save loader, not any earlier
        // load loader.
        loader = new Playlist.PlaylistLoader(playlist);

        // Try and save the playlist, then signal completion
        try {
            if (loader == null) return;
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the current status.
     * @param   status  current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                // commit() writes synchronously, so static getStatus calls from other components
                // see the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the last setStatus call, so callers must set the error status
        // before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the last loaded, or created playlist
     *
     * @return  current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether this PlaylistManager is currently expanding streams.
     * @param context   the context to use
     * @return  true if expanding streams
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether this PlaylistManager is currently loading a playlist.
     * @param context   the context to use
     * @return true if loading a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, and also as saving in isSaving, because an expand may end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether this PlaylistManager is currently saving a playlist.
     * @param context   the context to use
     * @return  true if saving a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*=======================================================================================
     *       Service lifecycle methods
     *======================================================================================*/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged cancelled while a save is in progress, so destroying the service
        // does not mark that save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // The expander is cancelled even when it has already finished.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle playlist load, expand and save requests, broadcasting the outcome of each.
     *
     * @param intent    intent identifying the action to perform and any associated parameters
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {  // load the playlist
                setStatus(PlaylistStatus.LOADING);

                // Get the filename and max age and attempt to fetch the playlist
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the 24-hour default applies. Intents from
                // createLoadIntent always pass 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the user requested cancellation, update the loader status, and broadcast
                // that the load was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    final PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // If the playlist wasn't loaded, broadcast that along with the loader status
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the service's last status field, which loadPlaylist has set to
                    // STALE, NOT_FOUND or ERROR_LOADING. It is not the local in loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // otherwise store the playlist and broadcast a successful load
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static current playlist is replaced only on a successful,
                        // uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } // end ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {  // expand a playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist if there is one
                final Playlist playlist = currentPlaylist;
                String id = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    id = playlist.id;
                    Resources res = null;

                    // Get the resource IDs of the arrays to expand the playlist from
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding =
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                && !"".equals(filename));
                    // When cancelled, no expander is created and only the cancellation is
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                    }
                    if (res != null) {
                        // Expand the playlist itself
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Add the relative file paths
                            final String[] relativeFiles = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy all the properties of the current playlist to the expanded one,
                            // except for the items.
                            expander.folder = playlist.folder;
                            expander.title = playlist.title;
                            expander.extension = playlist.extension;
                            expander.description = playlist.description;

                            // Get the expanded playlist
                            expandedPlaylist = expander.expand(relativeFiles, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // If the user requested cancellation, update the expander status, and
                    // broadcast that the expansion was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    // If the playlist wasn't expanded correctly, update the expander status and
                    // then broadcast the error.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // inform the AudioService of the playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Store the expanded playlist and broadcast a successful expansion
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so its SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {  // no playlist to expand, this is not expected, unless there's an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Upon receiving the cancel intent, flag that a load or expansion was cancelled, inform
     * the loader/expander to stop, and stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may be
        // busy on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super, so it is queued and later reaches
            // onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
