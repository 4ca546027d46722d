/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status kept in shared preferences. LOAD reads a playlist file
 * through a PlaylistLoader, rejects it if it is older than a maximum age, and stores the result in
 * the static current playlist. EXPAND builds a larger playlist from four string-array resources
 * plus the current playlist's metadata, and can then save it; SAVE writes the current playlist.
 * Static helpers let other components read the persisted status and the shared playlist. CANCEL is
 * handled in onStartCommand, so it reaches the running loader or expander instead of waiting in
 * the queue.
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
 * Work runs on the IntentService worker thread one intent at a time, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields are what cross between the two.
 */
public class Radio93393_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with every caller of the static accessors; LOAD and EXPAND replace
     * it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status given to setStatus; the constructor resets it to UNKNOWN
     * but leaves the persisted value from an earlier run untouched.
     */
    private volatile PlaylistStatus status;
    /**
     * Hold the loader and expander of the current operation so that CANCEL and onDestroy can flag
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it affects every later LOAD and EXPAND
     * handled by this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio93393_PlaylistManager() {
        super("Radio93393_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared start of the action and broadcast names; the extra keys use a different prefix that
     * lacks Radio93393.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93393.PlaylistManager.";
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit, replacing the one-day
     * default that onHandleIntent would otherwise use.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93393.PlaylistManager.action.LOAD", null, context, Radio93393_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status last persisted by setStatus and falls back to UNKNOWN when no STATUS key
     * exists; the stored string must name a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93393.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            playlistStatus = unknown;
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return Radio93393_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio93393_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted preferences rather than the instance field, so they work
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Radio93393_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio93393_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio93393_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name so receivers can tell failures apart, for example NOT_FOUND or
     * CANCELLED_EXPANDING; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.pridetia.britishradio.Radio93393.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Every path
     * except cancel sets a matching status first.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of
                // loading.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the read
                // began, age is 90000000, so the status becomes STALE; a timestamp in the future
                // gives a negative age, which is also STALE.
                final long age = currentTimeMillis - this.loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService learns of the playlist here, before onHandleIntent stores it as
                // current and broadcasts PLAYLIST_LOADED.
                final Playlist playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, apart from other I/O errors, so
                // PLAYLIST_NOT_LOADED receivers can tell the two cases apart.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a CANCEL during the save flags this save's loader, while
            // onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.pridetia.britishradio.Radio93393.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this returns;
     * the field keeps the same value for this instance's own broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pridetia.britishradio.Radio93393.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips the loader while the status is SAVING, so destroying the service does not mark a
        // save as cancelled; loading and expansion are flagged.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, and the status is left unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.pridetia.britishradio.Radio93393.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so a null or empty name moves
            // the status from LOADING to ERROR_LOADING further down.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null) {
                if (!"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals overrides the load result: the service flag, the
                    // loader's own state, or a cancelled expander left over from an earlier EXPAND
                    // in this instance.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.pridetia.britishradio.Radio93393.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static current playlist is replaced only after a successful
                                // load that was not cancelled.
                                Radio93393_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, and that reason is sent as STATUS.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.pridetia.britishradio.Radio93393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    return;
                }
            }
            // Reached only when the filename is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ("com.pridetia.britishradio.Radio93393.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one it
            // ends in ERROR_EXPANDING with neither id nor filename.
            final Playlist currentPlaylist = Radio93393_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0, and getStringArray then throws
                // Resources.NotFoundException, so senders must supply all four ids.
                final int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so with SAVE_AFTER_EXPANDING set to
                // true, savePlaylist receives null and reports ERROR_SAVING after an otherwise
                // successful expansion.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the current id and name and copies creator,
                        // info, annotation and image; the resource entries are added after that.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.creator = currentPlaylist.creator;
                            this.expander.info = currentPlaylist.info;
                            this.expander.annotation = currentPlaylist.annotation;
                            this.expander.image = currentPlaylist.image;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // A CANCEL that arrives during expand is noticed here, after expand returns, and
                // the current playlist is left unchanged.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pridetia.britishradio.Radio93393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // From here on, a later EXPAND or SAVE works on the expanded playlist.
                            Radio93393_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the persisted status from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.pridetia.britishradio.Radio93393.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null current playlist or a
            // missing filename ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Radio93393_PlaylistManager.currentPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.pridetia.britishradio.Radio93393.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
        // of queueing behind a running LOAD, EXPAND or SAVE; all other intents go to the queue
        // unchanged.
        if (intent == null || !"com.pridetia.britishradio.Radio93393.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        this.cancelled = true;
        if (this.loader != null) {
            // The loader is flagged through its state field and the expander through cancel().
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        this.stopSelf();
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
