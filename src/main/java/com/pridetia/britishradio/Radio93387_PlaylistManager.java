/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that carry a status name, a filename or a
 * playlist id. Every step records a PlaylistStatus in a private SharedPreferences file, so other
 * components can poll it through readStatus and the is... helpers. A loaded or expanded playlist
 * is handed on through the static sharedPlaylist field and to AudioService. Expand and save work
 * on whatever that field holds, so a load or setSharedPlaylist must come first. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the volatile loader, expander and
 * cancelled fields that the worker checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio93387_PlaylistManager extends IntentService {

    // Parameters
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.Radio93387.PlaylistManager.";
    /**
     * Extra keys use a different prefix from EXTRA_PREFIX; that constant only feeds PREFS_NAME and
     * getExtraPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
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
    private static final String EXTRA_PLAYLIST_ID =
            "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    // Actions
    private static final String ACTION_LOAD =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String ACTION_PLAYLIST_ERROR =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.pridetia.britishradio.Radio93387.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Preferences
    private static final String PREFS_NAME = EXTRA_PREFIX.substring(0,
            EXTRA_PREFIX.length() - 1); // remove trailing dot
    private static final String PREF_STATUS = "STATUS";

    // A shared instance of the playlist.
    private static Playlist sharedPlaylist;

    public static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    // Status of this IntentService; stored in Preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
     * to flag it cancelled, so writes must be visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so later load and expand
     * requests handled by this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio93387_PlaylistManager() {
        super("Radio93387_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so any saved playlist is accepted, unlike an
     * intent without the extra, which gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio93387_PlaylistManager.ACTION_LOAD, null, context,
                Radio93387_PlaylistManager.class);
        intent.putExtra(Radio93387_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio93387_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, missing file or I/O error; all but a cancel
     * set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader =  new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before the read. With the 86,400,000 ms default, a
                // timestamp 10 hours old gives age 36,000,000 and passes, while one 25 hours old,
                // or one in the future (negative age), yields STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is stored and AudioService is told before returning, so AudioService
                    // gets the playlist even if onHandleIntent then reports a cancel.
                    Playlist playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled loader returns null without changing status, leaving LOADING for
                    // onHandleIntent to replace with CANCELLED_LOADING.
                    return null;
                }
            } catch (FileNotFoundException ignore) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Read the playlist manager status from Preferences.
     * @param contextWrapper context providing access to Preferences
     * @return {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // An absent key gives UNKNOWN. valueOf throws IllegalArgumentException for text that is
        // not an enum name, and only setStatus writing status.name() keeps the stored text valid.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Store the playlist manager status in Preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; commit writes synchronously, so
        // a readStatus right after returns this value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio93387_PlaylistManager.sharedPlaylist= sharedPlaylist;
    }

    /**
     * These read preferences afresh each time. The value stays stored after the service stops, so
     * they report the last committed status rather than whether work is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty filename
                // goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms (24 hours), while createLoadIntent
                // sends 0, which skips the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    // Try to load a playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If a cancellation is in progress, broadcast an error and stop.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Reached on a cancel flag, a loader cancelled mid-load from
                        // onStartCommand, or an expander left cancelled by an earlier expand in
                        // this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means loadPlaylist stored STALE, NOT_FOUND or ERROR_LOADING.
                        // That status goes out in EXTRA_STATUS so receivers can tell the cases
                        // apart.
                        if (playlist == null) {
                            // Broadcast loading error.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // Broadcast loading success.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Share the playlist via the static field; the Intent carries only its ID.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(Radio93387_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist from resource arrays.
                setStatus(PlaylistStatus.EXPANDING);

                // Get relevant playlist details before expanding.
                Playlist oldPlaylist = sharedPlaylist;
                // Expanding needs a playlist already in sharedPlaylist; without one, the error
                // broadcast carries neither a filename nor an id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource id extra reads as 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, so all four extras are
                // required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String _existingFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename still passes
                // here, and savePlaylist then reports ERROR_SAVING.
                final boolean _save =
                        !"".equals(_existingFilename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist = oldPlaylist;
                final Resources resources;

                // A cancel that arrived before expansion began stops here and reports the id of
                // the playlist in sharedPlaylist.
                if (cancelled) {
                    oldPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null || (resources = getResources()) == null) {
                    oldPlaylist = null;
                } else {
                    // The expander takes the old playlist's id and name, and its title,
                    // description, summary and category are copied across before expand.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander == null) {
                        oldPlaylist = null;
                    } else {
                        // Get the playlist contents.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.summary = playlist.summary;
                        expander.category = playlist.category;

                        // Expand the playlist.
                        Playlist newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        oldPlaylist = newPlaylist;
                    }
                }

                // A cancel during expansion is checked first, so it wins over a built result;
                // error broadcasts use the id captured before expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (oldPlaylist != null) {        // Broadcast expansion success.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the static field and the broadcast all receive the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // Broadcast that the playlist has been expanded.
                    if (oldPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Share the playlist via the static field; the Intent carries only its ID.
                        sharedPlaylist = oldPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Save the expanded playlist.
                    if (_save) {
                        // Saving comes after the expanded broadcast, so receivers hear
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        savePlaylist(oldPlaylist, _existingFilename);
                    }

                } else {                // Broadcast expansion error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * The playlist is wrapped in a new loader that also replaces the loader field, so a later
     * cancel or onDestroy targets this save's loader.
     */
    private void savePlaylist(Playlist playlist, String existingFilename) {
        if (playlist != null &&
                (existingFilename != null && !"".equals(existingFilename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, existingFilename);
                    // SAVED is stored only after save returns, and the broadcast names the file
                    // written.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, existingFilename);
                    this.broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(existingFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(existingFilename, null);
        }
    }

    /**
     * Runs on the main thread as each request arrives, before IntentService queues it, so a cancel
     * reaches a load or expand already running on the worker. The cancel intent is still queued
     * through super and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Prevent anything else from happening.
                this.cancelled = true;

                // Cancel any running loader or expander.
                if (this.loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander has its own cancel method.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while status is SAVING, so a save under way is not flagged.
     * Otherwise any pending or running loader or expander is flagged cancelled before
     * super.onDestroy shuts the worker down.
     */
    @Override
    public void onDestroy() {
        // Cancel any running loader or expander.
        if (this.status != PlaylistStatus.SAVING && // but not while saving
                this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
}
