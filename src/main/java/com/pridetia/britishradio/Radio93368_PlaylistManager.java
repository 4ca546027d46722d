/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time.
 * The intent action picks the branch in onHandleIntent, and each outcome is sent as a local
 * broadcast. Every step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can report
 * progress from any context without a service instance. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must
 * come first. CANCEL is acted on in onStartCommand, on the main thread, while a worker step may
 * still be running.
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

public class Radio93368_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; every action and broadcast name below starts with it, but the
     * extra keys use a shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93368.PlaylistManager.";

    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93368.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93368.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93368.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93368.PlaylistManager.action.CANCEL";

    /**
     * These go out only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93368.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93368.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.pridetia.britishradio.Radio93368.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds, and 0 turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding one key, the name of the last PlaylistStatus set.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93368.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Default max age when a load intent has no EXTRA_MAX_AGE: 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    private static final long ONE_DAY_MS = 86400000L;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;            // current playlist

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Per-instance copy; the static getters read the persisted value instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio93368_PlaylistManager() {

        // Names the worker thread that runs onHandleIntent.
        super("Radio93368_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio93368_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        // 0 disables the max age check, so the playlist is loaded whatever its age
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);

        return intent;
    }

    /**
     * Returns the playlist, or null with the status saying why: ERROR_LOADING, STALE or NOT_FOUND.
     * On cancel the status is left as the caller set it. The loader is stored in the field so
     * CANCEL and onDestroy can reach it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

            	// Taken before the load, so age is measured from when loading began, not from
            	// after a slow read.
            	long time = System.currentTimeMillis();
            	
                // load the playlist
                loader.load(this, fileName);

                // PlaylistLoader can be externally cancelled
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // handle stale playlist
                long age = time - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before time, age
                // 90000000 > maxAge gives STALE. A negative age means the timestamp is ahead of
                // the clock, and that is treated as stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {

                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // get playlist from loader
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {

                // A missing file gets its own status, so receivers can tell it from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the key was never written; the stored string
     * must be a PlaylistStatus name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null && prefs.contains(PREFS_STATUS)) {

            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREFS_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }

        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without loading it here.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist or null/empty name gives ERROR_SAVING and an error broadcast. Otherwise the
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast. An IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // check vars
        if (playlist == null || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // wrap the playlist in a loader to save it
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null){
            return;
        }

        try {

            // save the playlist
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            // broadcast event
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
            return;

        } catch (IOException e) { e.printStackTrace(); }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first because broadcastError reads it, so callers must call this before
     * broadcastError. commit writes synchronously, so a getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, and the file name and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context){

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context){

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get reference to LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// if playlist currently saving or loading, cancel it
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())){

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // if playlist is currently expanding, cancel it
        if (expander != null && (expander.isRunning() || expander.isPending())){

            expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, in the order received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        ////////////////
        // LOAD ACTION
        ////////////////

        if (ACTION_LOAD.equals(action)) {

            // Set before the extras are checked, so isLoading reports true at once.
            setStatus(PlaylistStatus.LOADING);

            // extract filename and max age from intent
            String fileName = intent.getStringExtra(
            		EXTRA_FILENAME);

            // A missing extra means a one-day limit; createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra(

            		EXTRA_MAX_AGE,
                    ONE_DAY_MS
            );

            // is playlist filename valid?
            if (fileName == null || "".equals(fileName)){

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // load playlist
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // check status (could have been changed after loadPlaylist)
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {

                // wrap up
                if (playlist != null){

                    // broadcast event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                    		ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // keep this playlist in a static var
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(

                    		EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(

                    		EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }else{

                // broadcast event
                Intent broadcastIntent = new Intent();
                // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.setAction(

                		ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS,
                        status.name());

                broadcastIntent.putExtra(
                		EXTRA_FILENAME, fileName
                );

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        ////////////////
        // EXPAND ACTION
        ////////////////

        }else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever playlist the last load, expand or setCurrentPlaylist left.
            Playlist playlist = currentPlaylist;

            // nothing to expand
            if (playlist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            Resources res = null;
            Playlist expanded = null;

            // extract params from intent
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0);

            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0);

            int descriptionResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0);

            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0);

            String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);

            // Needs the flag and a name that is not empty. A null name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

            // The cancelled flag stays true for the rest of this instance, so later queued intents
            // end here too.
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;

            } else {

                res = this.getResources();

                if (res != null){

                    // Kept in the field so CANCEL and onDestroy can cancel the expand; metadata is
                    // copied over before expanding.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {

                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        files =  res.getStringArray(filesResId);
                        titles =  res.getStringArray(titlesResId);
                        descriptions =  res.getStringArray(descriptionResId);
                        trackTypes =  res.getStringArray(trackTypesResId);

                        // copy properties from the source playlist to
                        // the PlaylistExpander
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;

                        // expand playlist
                        expanded =
                        expander.expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes)
                            .build();
                    }
                }
            }

            // cancelled?
            if (this.expander != null && this.expander.isCancelled()){

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // wrap up
            if (expanded != null){

                // Order here: EXPANDED, AudioService told, broadcast, then the optional save,
                // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null){

                    // broadcast event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                    		ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // keep this playlist in a static var
                    currentPlaylist = expanded;

                    broadcastIntent.putExtra(
                    		EXTRA_PLAYLIST_ID,
                    		expanded.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // save it?
                if (saveAfterExpand) {

                    savePlaylist(expanded, fileName);
                }

            }else{

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        ////////////////
        // SAVE ACTION
        ////////////////

        }else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);

            savePlaylist(playlist, fileName);

        ////////////////
        // CANCEL ACTION
        ////////////////

        }else if (ACTION_CANCEL.equals(action)) {

            // handled in onStartCommand, nothing to do here
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is busy. The intent is still passed to super, and it reaches the empty CANCEL
     * branch later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL - cancel loading, saving, or expanding a playlist and destroy
        // service

        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){

            cancelled = true;

            // cancel PlaylistLoader (if running)
            if (loader != null){

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // cancel PlaylistExpander (if running)
            if (expander != null){

                expander.cancel();
            }

            // Stops the service once the queue drains, and onDestroy then cancels anything still
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
