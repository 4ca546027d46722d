/*
 * Runs playlist commands one at a time on the IntentService worker thread. Load reads a file
 * through Playlist.PlaylistLoader, expand builds a new playlist from the loaded one plus four
 * string-array resources through Playlist.PlaylistExpander, and save writes a playlist back
 * through a loader. The static currentPlaylist links the steps, because expand and save act on
 * whatever the last load, expand or setCurrentPlaylist left there. Each status goes to the
 * volatile status field and to shared preferences, where the static readStatus helpers find it,
 * and each outcome goes out as a local broadcast. Cancel requests skip the queue in
 * onStartCommand, which sets flags the worker checks.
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
 * This service is for loading, expanding and saving playlists. Commands are sent to the
 * service with startService() and the appropriate actions and extras; the results are
 * sent as local broadcasts. To find the status of the last operation, call readStatus().
 * To find the current playlist loaded by the service, call getCurrentPlaylist().
 * @see Radio93388_PlaylistManager#createLoadIntent(android.content.Context, String)
 */


public class Radio93388_PlaylistManager extends IntentService {
    // Keep a static reference to the current loaded/expanded playlist
    private static Playlist currentPlaylist;

    // This lets you find out the status of the manager for a given context
    public static final String STATUS_PREF = "com.pridetia.britishradio.Radio93388.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, written by setStatus and turned back
     * into the enum by readStatus.
     */
    public static final String STATUS_KEY = "STATUS";

    // Actions
    protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Built during static initialisation from getActionPrefix; onHandleIntent matches actions with
     * equals, so intents must carry exactly these strings.
     */
    protected static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extras
    protected static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras hold IDs of string-array resources, which expand passes together to
     * PlaylistExpander.expand as files, titles, descriptions and track types.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist, and when the extra is absent onHandleIntent uses 86,400,000 (24 hours).
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell which
     * outcome applied.
     */
    protected static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    // Broadcast intents
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Set in onCreate, which IntentService runs before any intent reaches onHandleIntent; every
     * method that broadcasts relies on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker; loader is replaced by each load and save, so a cancel
     * reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once true it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Radio93388_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio93388_PlaylistManager");
    }

    /**
     * Creates an Intent with the parameters required to load (but not expand) a playlist.
     * The maximum age is set to 0, so the loaded playlist is never treated as stale.
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93388_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 the test maxAgeMillis > 0 in loadPlaylist fails, so any file that is read
        // successfully counts as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * This method loads the playlist and passes it to the AudioService.
     * @return the loaded Playlist object; otherwise null, in case of errors, cancellation
     * or a playlist older than maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // request. Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // now give an age of 90,000,000, which is over the limit, so the status becomes
                // STALE and null is returned. A timestamp later than now gives a negative age,
                // which is also STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader sets no status here and yields null, leaving onHandleIntent
                // to detect the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0 || age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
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

        return result;
    }

    /**
     * Reads the status of the manager from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing has been stored; a stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * @return the prefix used for actions and broadcasts.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93388.PlaylistManager.";
    }

    // Static mutator for the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Only swaps the static reference, with no status change and no broadcast, but the next
        // expand or save uses it.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist under the given filename. Sets the {@link PlaylistStatus } and
     * broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a cancel from onStartCommand can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            this.loader =new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returning here keeps the success path from falling through to the error
                // broadcast.
                return;
            } catch (IOException e) {
                // An IOException falls through to ERROR_SAVING and an error broadcast that carries
                // the filename.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of the expander or loader, and write it to shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError sees the new value; commit() writes before
        // returning, so readStatus callers find the new status once this method returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent based on the current value of status field,
     * adding the filename and playlist id when they are not null
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers must call setStatus first, because the status extra comes from the field; a null
        // filename or id just leaves its extra out.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Find the reference to the most recently loaded or expanded playlist, or null
     * if there isn't one (i.e. when the manager has just started up).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Useful convenience methods for checking the status of operations:
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read shared preferences, not the instance field, so any component with a
        // ContextWrapper can check progress without a reference to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished work
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // An expander that is running or pending is stopped through its own cancel().
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This is the mainline happy path
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when
                    // loadPlaylist returned a playlist and has already notified AudioService.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // OK, it worked...
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static reference is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel, for example
                        // with STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS tells receivers
                        // which one applied.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static reference, so a later setCurrentPlaylist cannot
                // change the source playlist during the expand.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist result = null;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // An absent extra yields 0, which names no resource, so getStringArray would
                    // throw Resources.NotFoundException; callers must supply all four IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expander existed stops here, with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expanding, so a cancel from
                            // onStartCommand or onDestroy can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy these attributes from the loaded playlist
                                this.expander.name = loadedPlaylist.name;
                                this.expander.source = loadedPlaylist.source;
                                this.expander.description = loadedPlaylist.description;
                                this.expander.url = loadedPlaylist.url;
                                result = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static reference is replaced, then
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterwards) {
                            // Runs after the EXPANDED broadcast, so receivers get that broadcast
                            // first and then a SAVED or error broadcast from savePlaylist.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    /*
     * Cancel requests are handled here rather than in onHandleIntent(),
     * as queued intents are only handled after the current one has finished.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the cancel arrives, while the worker may
                // be busy; the worker checks this flag and the states of the loader and expander
                // set below.
                this.cancelled = true;
                if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                // stopSelf ends the service, so onDestroy later runs its own cancellation checks.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, which does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
