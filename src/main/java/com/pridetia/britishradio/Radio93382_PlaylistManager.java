/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static status helpers can answer from any component that
 * has a Context. The playlist last loaded or expanded is kept in a static field, and later expand
 * and save requests work on it, so a load or setCurrentPlaylist has to come first. A CANCEL intent
 * is caught in onStartCommand on the main thread, which flags the service and its active loader or
 * expander and then stops the service.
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

public class Radio93382_PlaylistManager extends IntentService {
    /**
     * Action names, like the broadcast names below, start with the prefix returned by
     * getActionPrefix; the extra keys use a different prefix without the Radio93382 segment.
     */
    private static final String LOAD_PLAYLIST = "com.pridetia.britishradio.Radio93382.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST = "com.pridetia.britishradio.Radio93382.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST = "com.pridetia.britishradio.Radio93382.PlaylistManager.action.SAVE";
    private static final String CANCEL_PLAYLIST = "com.pridetia.britishradio.Radio93382.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used when a load intent has no MAX_AGE_MILLISECS extra: 24 × 60 × 60 × 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and by the static accessors; set on a successful load or expand and
     * read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the load path checks it after loading and the expand path
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * has it.
     */
    private LocalBroadcastManager broadcastManager;


    public Radio93382_PlaylistManager() {
        super("Radio93382_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio93382_PlaylistManager.class);
        intent.setAction(Radio93382_PlaylistManager.LOAD_PLAYLIST);
        intent.putExtra(Radio93382_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Radio93382_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or I/O error; the status is set to match each
     * case except cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before the read, so the age is measured from the moment the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this,filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMillis at ONE_DAY (86400000) and a timestamp 30 hours before
                // now, age is 108000000, above the limit, so STALE; a timestamp later than now
                // gives a negative age and is also stale, and a maxAgeMillis of 0 or less skips
                // the check.
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93382.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common start of every action and broadcast name in this class, so callers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93382.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename skips the save and falls through to the
        // ERROR_SAVING report below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                // On success the status becomes SAVED and receivers get the filename; an
                // IOException falls through to the error report.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(FILENAME_EXTRA, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad input or a failed save; the error broadcast carries ERROR_SAVING because
        // the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right after this returns already
        // sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.pridetia.britishradio.Radio93382.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        // Reports whatever status was last set, so each caller sets the failure status before
        // calling this.
        intent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a service field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load, or a save while status isn't SAVING, is marked cancelled; savePlaylist
        // sets SAVING before it saves, so its save is left to run.
        if(status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expander is cancelled before the service goes away.
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(Radio93382_PlaylistManager.LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An intent without the extra gets the one-day limit; createLoadIntent passes 0
                // instead.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel that arrived during the load overrides whatever status loadPlaylist set
                // and is reported as an error broadcast.
                if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }

                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if(playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if(playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(PLAYLIST_LOADED_BROADCAST);
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra(FILENAME_EXTRA, filename);
                    loaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                }
            } else {
                String filename;
                if(EXPAND_PLAYLIST.equals(action)) {
                    // Status stays EXPANDING until one of the outcomes below replaces it.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = Radio93382_PlaylistManager.currentPlaylist;
                    if(playlist != null) {
                        String playlistId = playlist.id;
                        // Resource ids of four string arrays, read as files, titles, descriptions
                        // and track types; an absent extra gives 0.
                        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                        filename = intent.getStringExtra(FILENAME_EXTRA);
                        // Save only when asked and the filename isn't empty; a null filename
                        // passes this test, and savePlaylist then reports ERROR_SAVING.
                        boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                        Playlist expanded = null;
                        // A cancel received before this request started stops it here, reporting
                        // the id of the unchanged playlist.
                        if(this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, playlist.id);
                            return;
                        } else if(playlist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander takes id and name in its constructor and gets
                                    // the remaining metadata here, so the expanded playlist keeps
                                    // it.
                                    this.expander.description = playlist.description;
                                    this.expander.category = playlist.category;
                                    this.expander.author = playlist.author;
                                    this.expander.language = playlist.language;
                                    expanded = this.expander.expand( files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // A cancel during expand wins over any result; otherwise a non-null result
                        // becomes the current playlist and a null one is an error.
                        if(this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, playlistId);
                        } else {
                            if(expanded != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService hears of the expanded playlist before receivers of
                                // the broadcast do.
                                AudioService.onPlaylistExpanded(expanded);
                                if(expanded != null) {
                                    Intent expandedBroadcast = new Intent();
                                    expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                    expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                                    currentPlaylist = expanded;
                                    expandedBroadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                                    this.broadcastManager.sendBroadcast(expandedBroadcast);
                                }

                                // The save runs on this worker thread after the EXPANDED
                                // broadcast, so status moves from EXPANDED to SAVING, then SAVED
                                // or ERROR_SAVING.
                                if(shouldSaveAfterExpanding) {
                                    savePlaylist(expanded, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError((String) null, playlistId);
                            }

                        }
                    } else {
                        // No current playlist to expand, so the error broadcast carries neither
                        // filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, (String)null);
                    }
                } else if(SAVE_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saves the static current playlist; with none set, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                } else {
                    if(CANCEL_PLAYLIST.equals(action)) {
                        // cancellation is handled in onStartCommand
                    }

                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if(intent != null && CANCEL_PLAYLIST.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
