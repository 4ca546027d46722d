/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus in the volatile field and in private shared preferences, so the static
 * helpers can read progress from any context. A successful load or expand replaces the static
 * currentPlaylist, which EXPAND takes as its source and SAVE writes out, so EXPAND or SAVE only
 * succeed after a load, an earlier expand or setCurrentPlaylist. CANCEL intents are handled in
 * onStartCommand on the main thread, where they set flags that the worker checks after loading or
 * expanding.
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
 * a service on a separate handler thread.
 */
public class Radio93403_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance; written by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read it while the
     * worker thread replaces it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * One loader object serves both loads and saves; like the expander it is volatile because the
     * main thread cancels it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Set only by a CANCEL intent and not cleared again, so every later task in this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio93403_PlaylistManager() {
        super("Radio93403_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness test, so any stored copy is accepted;
     * without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio93403_PlaylistManager.class);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0l);
        return result;
    }

    /**
     * Returns a playlist only when the loader ends neither cancelled nor failed and the stored
     * copy is young enough; otherwise it returns null with status STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled load sets no status here, and the caller detects it through
     * isCancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        this.playlistStorage = new Playlist.PlaylistLoader();
        if (this.playlistStorage != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long currentTimeMillisecs = System.currentTimeMillis();

                this.playlistStorage.load(this, filename);
                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                    final long ageMillisecs =
                            currentTimeMillisecs - this.playlistStorage.timestamp;
                    // With the 24-hour default of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit and the result is STALE with null returned; a
                    // negative age, meaning a timestamp ahead of the clock, counts as stale too.
                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ecxeption) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so any component can query progress without a reference to the
     * service; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.pridetia.britishradio.Radio93403.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93403.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING plus an error broadcast, and success sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                // The flag is set only after the success broadcast, so the error branch below runs
                // for every path that did not get this far.
                saved = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93403.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, and the filename and playlist id only when
     * they are non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, not the field, so they work from callers that hold
     * only a context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this manager, which is set here before any intent
        // reaches the worker thread.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The shared loader is not marked cancelled while the status is SAVING, so a save in
        // progress when the service is destroyed is allowed to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null &&
                (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
            this.playlistStorage.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000);    // Max playlist age of 24 hours

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: a playlist that did load is still
                    // reported as CANCELLED_LOADING if the service flag, the loader or an expander
                    // left from an earlier EXPAND is cancelled.
                    if (this.cancelled || (this.playlistStorage != null &&
                            this.playlistStorage.isCancelled()) || (this.playlistExpander != null
                            && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast" +
                                        ".PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra" +
                                        ".FILENAME", filename);
                                broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra" +
                                        ".PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without cancellation; the
                            // broadcast sends whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast" +
                                    ".PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                                    filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                boolean saveAfterExpanding = false;

                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; its id is later passed to the error
                // broadcasts as the playlist identifier.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    final String baseUrl = loadedPlaylist.id;
                    // Callers must supply all four string-array IDs, since a missing one defaults
                    // to 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the save flag set savePlaylist is
                    // reached and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any expansion work, so a cancel that arrived earlier returns
                    // at once with CANCELLED_EXPANDING and the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                // Title, description, author and image URL are copied across so
                                // the expanded playlist keeps the loaded playlist's metadata.
                                this.playlistExpander.title =
                                        loadedPlaylist.title;
                                this.playlistExpander.description = loadedPlaylist.description;
                                this.playlistExpander.author = loadedPlaylist.author;
                                this.playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlist = this.playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own flag is checked after expand returns, because a cancel
                    // arriving during expansion reaches the expander, not the service's cancelled
                    // field.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseUrl);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also becomes
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast" +
                                    ".PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE or
                            // EXPAND works on the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra" +
                                    ".PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the expanded broadcast, and its SAVING and SAVED
                        // statuses overwrite EXPANDED in preferences.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseUrl);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(this.currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect here even while the
     * worker thread is busy with another intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.playlistStorage != null) {
                    this.playlistStorage.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the expander again if it
                // is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
