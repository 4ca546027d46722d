/*
 * Runs playlist work on the IntentService worker thread. Load requests read a file through
 * Playlist.PlaylistLoader and check its age. Expand requests rebuild the current playlist from
 * four string-array resources through Playlist.PlaylistExpander and may then save it, and save
 * requests write the current playlist. Each outcome is recorded with setStatus, which mirrors the
 * status into SharedPreferences so the static isLoading, isExpanding and isSaving checks can read
 * it from any component, and is then announced by a local broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader and expander while the worker is
 * busy, and the static currentPlaylist is what expand and save read and what successful loads and
 * expansions replace.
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
 * a service on a separate handler thread. Loads, expands and saves playlists.
 */
public class Radio93377_PlaylistManager extends IntentService {
    /**
     * Actions are matched by exact string equality in onHandleIntent and onStartCommand, and the
     * part of ACTION_LOAD before "action.LOAD" is what getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93377.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93377.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93377.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register with the local manager in this process.
     */
    private static final String BROADCAST_LOADED =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.pridetia.britishradio.Radio93377.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so they do not start with
     * the string getActionPrefix returns.
     */
    private static final String EXTRA_FILENAME =
            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    /**
     * The four resource ids name string arrays read in the expand branch; an id missing from the
     * intent reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * The status is stored in this private preferences file as the enum constant's name under
     * PREFS_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93377.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
	
    /**
     * Static, so it is shared with the static accessors and outlives any one service instance; it
     * is replaced after a successful load or expansion, or directly through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast report its
     * name, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread replaces the loader while onStartCommand and onDestroy
     * read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set by a cancel request and checked by the load and expand branches; this class never resets
     * it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason as storage: the worker creates it and the main thread may
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	
       /**
        * Builds an explicit load request whose max-age extra of 0 turns off the staleness check in
        * loadPlaylist, whereas an intent without that extra gets a one-day limit.
        */
       static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null,  context, Radio93377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    /**
     * Load a playlist from a file.
     * @param filename the file to load.
     * @param maxAgeMillis maximum age that's considered fresh.
     * @return a new Playlist if loaded, else null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward its
                // age.
                final long currentTimeMillis = System.currentTimeMillis();

                storage.load(this, filename);

                // A cancelled loader leaves the status as LOADING for onHandleIntent to turn into
                // CANCELLED_LOADING; only a failure is recorded here.
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Exit quickly if cancelled or aborted.
                    if (! storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }

                // If an age restriction was passed as an argument and the file is older than
                // that restriction, abort as unable to load the file.
                long lastModifiedMillis = storage.timestamp;
                // Example: with maxAgeMillis 3,600,000 and a file stamped two hours earlier, the
                // age is 7,200,000, which is over the limit, so the result is STALE; a timestamp
                // in the future gives a negative age and is also STALE, and a max age of 0 or less
                // skips the check.
                if (maxAgeMillis > 0L) {
                    final long ageInMillis = currentTimeMillis - lastModifiedMillis;
                    if (ageInMillis < 0L || ageInMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                }

                // The status becomes FRESH and AudioService is told before onHandleIntent decides
                // whether to publish the playlist.
                loadedPlaylist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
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
     * Returns UNKNOWN when nothing has been stored; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
	
    public static String getActionPrefix() {
        // Yields "com.pridetia.britishradio.Radio93377.PlaylistManager." (everything before
        // "action.LOAD").
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action.LOAD"));
    }
    /**
     * Set the current playlist.
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    /**
     * Writes the playlist through a new loader that wraps it and broadcasts BROADCAST_SAVED with
     * the filename on success; a null playlist, a null or empty filename, or an IOException all
     * end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // Only save if it's not null and an output filename was passed as an argument.
        if (playlist != null) {
            if (filename != null && ! "".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Putting the saving loader in storage makes it visible to onStartCommand and
                // onDestroy, though onDestroy leaves it alone while the status is SAVING.
                storage = new Playlist.PlaylistLoader(playlist);

                if (storage != null) {
                    try {
                        storage.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        saved = true;

                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
    /**
     * commit writes synchronously, so the stored status is already updated when the broadcasts
     * that follow in the calling code go out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
	
    /**
     * Carries the current status name, plus the filename or playlist id only when they are
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(intent);
    }
	
    public Radio93377_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio93377_PlaylistManager");
    }

    /**
     * Get the current playlist.
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because the load, expand and save branches all
        // send broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
       @Override
    public void onDestroy() {
        // Don't cancel saving.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving()) {
                    // Loader is loading or saving
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Expander is still busy
                expander.cancel();
            }
        }
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once and leaves the stored status unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and is used only when
            // the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (filename != null && ! "".equals(filename)) {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even if the loader had already produced a playlist.
                if (cancelled ||
                        storage != null && storage.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Radio93377_PlaylistManager.this.BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees it.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(Radio93377_PlaylistManager.this.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(
                                Radio93377_PlaylistManager.this.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Radio93377_PlaylistManager.this.BROADCAST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why nothing was loaded.
                    notLoadedIntent.putExtra(Radio93377_PlaylistManager.this.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Radio93377_PlaylistManager.this.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                // A null or empty filename fails at once without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the rest of the branch works on one playlist even if the
            // static field is replaced meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            String originalPlaylistId = null;
            boolean save = false;
            String filename = null;
            Playlist expandedPlaylist = null;
            if (originalPlaylist != null) {
                originalPlaylistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save can still be requested; savePlaylist
                // then rejects the null filename with ERROR_SAVING.
                if (! "".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            // Each id must name a string-array resource; the 0 default from a
                            // missing extra makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The constructor takes only the id and name, so the rest of the
                            // original playlist's metadata is copied across before the expansion
                            // is built.
                            expander.description = originalPlaylist.description;
                            expander.language = originalPlaylist.language;
                            expander.category = originalPlaylist.category;
                            expander.artwork = originalPlaylist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A cancelled expander is reported as CANCELLED_EXPANDING even when a playlist was
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the expansion before currentPlaylist is replaced and the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Radio93377_PlaylistManager.this.BROADCAST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(Radio93377_PlaylistManager.this.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } 
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work already
        // running on the worker thread; the intent is still passed to super, so it is later queued
        // and ignored in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
		if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
