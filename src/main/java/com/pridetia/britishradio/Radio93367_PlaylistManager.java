/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * through setStatus, which also writes it to a private preferences file, so the static getStatus
 * helpers can read progress from any context without a service instance. A successful load or
 * expand puts the result in the static currentPlaylist and hands it to AudioService. Expand and
 * save then start from that current playlist, so a load or expand has to finish first. Cancel
 * requests are caught in onStartCommand, on the main thread, and they flag the running loader or
 * expander.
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

public class Radio93367_PlaylistManager extends IntentService {

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and flag
     * these objects for cancellation while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * This mirrors the persisted status. broadcastError and the not-loaded broadcast read this
     * field, so it must be set through setStatus before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * It is static so the playlist outlives each service instance; the expand and save actions
     * both start from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio93367_PlaylistManager() {
        super("Radio93367_PlaylistManager");
    }

    /**
     * Builds the intent that loads the named file. A max age of zero makes loadPlaylist skip its
     * freshness test, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD,null,context,Radio93367_PlaylistManager.class);
        loadIntent.putExtra(EXTRAS_FILENAME,playlistFilename);
        loadIntent.putExtra(EXTRAS_MAX_AGE_MILLISECS,0l); // Don't use default of one day

        return loadIntent;
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is fresh
     * enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // When the loader reports cancelled, no status is set here and null is returned,
                // so the caller sends a cancel broadcast. A failure sets ERROR_LOADING and the
                // caller sends a not-loaded broadcast.
                if( !loader.isCancelled() && !loader.hasFailed() )
                {


                    long timeLastModified = loader.timestamp;

                    long playlistFileAge = timeNow - timeLastModified;

                    // With maxAge 86400000 (one day), a file written 2 hours ago has age 7200000
                    // and is FRESH, while one written 2 days ago has age 172800000 and is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // maxAge is zero or less.
                    if( maxAgeMilliseconds <= 0 || (playlistFileAge >= 0 && playlistFileAge <= maxAgeMilliseconds) )
                    {
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {

                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if( !loader.isCancelled() )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
                // not-loaded broadcast carries that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status that setStatus last wrote and returns UNKNOWN when none has been stored
     * yet. The preferences file name and the "STATUS" key must match setStatus exactly, or this
     * reads nothing.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93367.PlaylistManager", MODE_PRIVATE);
        if( prefs != null && prefs.contains("STATUS") )
        {
            String statusName = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * Lets other code replace the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the filename
     * when that works. A null playlist, a null or empty filename, or an IOException each falls
     * through to ERROR_SAVING and an error broadcast. The early return on success is what skips
     * that fallthrough.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if( playlist != null && filename != null && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null ) {
                return;
            }

            try
            {
                loader.save(this, filename);

                // SAVED is set only after save returns without throwing IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRAS_FILENAME, filename);

                broadcaster.sendBroadcast(playlistSavedIntent);
                return;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Call this instead of setting status directly
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts sent on this thread use the new value.
        // commit() writes synchronously, so a getStatus call made right after this sees the new
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93367.PlaylistManager", MODE_PRIVATE);
        if( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, and adds the filename or the playlist id
     * only when one is given. Callers set the status first so that it explains the failure.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent loadFailedIntent = new Intent();
        loadFailedIntent.setAction(ACTION_ERROR);
        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedIntent.putExtra(EXTRAS_STATUS, status.name());
        if (filename != null) {
            loadFailedIntent.putExtra(EXTRAS_FILENAME, filename);
        }
        if (playlist_id != null) {
            loadFailedIntent.putExtra(EXTRAS_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(loadFailedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;


    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Make reference to local broadcaster:
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Flags unfinished work as cancelled so the worker thread's checks stop it. The loader is
     * skipped while status is SAVING, so a save already under way is left to finish.
     */
    @Override
    public void onDestroy() {

        // Cancel any loading and expanding when service is destroyed

        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isLoading() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if( expander != null)
        {
            if( expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true as soon as the
                // request starts running.
                setStatus(PlaylistStatus.LOADING);

                long maxPlaylistAgeMilliseconds;
                final String filename = intent.getStringExtra(EXTRAS_FILENAME);

                // Set max playlist age in milliseconds, one day by default.
                maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRAS_MAX_AGE_MILLISECS, 86400000L);

                // An empty filename is handled like a missing one and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxPlaylistAgeMilliseconds);

                    // Cancellation is tested before the result. If a cancel arrived in the
                    // meantime, even a playlist that loaded is dropped and CANCELLED_LOADING is
                    // broadcast.
                    if ( cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                            // Send OK broadcast:
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only here, after the cancel test,
                                // so a cancelled load never replaces it.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRAS_FILENAME, filename);
                                loadedIntent.putExtra(EXTRAS_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;

                    }
                    else
                    {
                      // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
                      // status extra tells receivers which one.
                      Intent noPlaylistIntent = new Intent();
                      noPlaylistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                      noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      noPlaylistIntent.putExtra(EXTRAS_STATUS, status.name());
                      noPlaylistIntent.putExtra(EXTRAS_FILENAME, filename);

                      broadcaster.sendBroadcast(noPlaylistIntent);

                      return;
                    }


                } else {
                    // Filename is null or empty:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from four string-array resources whose ids come
                // in the intent. It keeps the current playlist's id, name, description, author,
                // category and version.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlist_id = null;


                Playlist expandedPlaylist = null;

                int playlistResId;
                int audioItemTitlesResId;
                int audioItemDescriptionsResId;
                int trackTypesResId;
                String filename;
                boolean save = false;

                if (playlist != null) {

                    // Currently needed for failed expand broadcast:
                    playlist_id = playlist.id;

                    playlistResId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
                    audioItemTitlesResId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
                    audioItemDescriptionsResId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRAS_FILENAME);
                    // "".equals(null) is false, so a missing filename still reads the save flag.
                    // savePlaylist then rejects the null name and sets ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRAS_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check for cancellation:

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else {

                        // Expand and if successful, save

                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(playlistResId);
                                String[] titles = resources.getStringArray(audioItemTitlesResId);
                                String[] descriptions = resources.getStringArray(audioItemDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and build() produces the expanded playlist.
                                expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();

                            }
                        }
                    }


                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                // This is tested before the success test, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if( expander != null && expander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist_id);
                    return;
                }

                // expandedPlaylist is still null if getResources returned null, and that case ends
                // in ERROR_EXPANDING in the else branch.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRAS_PLAYLIST_ID, expandedPlaylist.id);


                        broadcaster.sendBroadcast(expandedIntent);


                    }

                    // The save runs after the expanded broadcast, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist,filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlist_id);


                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);


                // This saves whatever is current, so a save sent before any load or expand has a
                // null playlist and ends in ERROR_SAVING.
                Playlist playlistToBeSaved = currentPlaylist;
                String filename = intent.getStringExtra(EXTRAS_FILENAME);
                savePlaylist(playlistToBeSaved, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * This runs on the main thread for each start, before the intent is queued, which lets a
     * cancel reach work already running on the worker thread. The cancel intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;

            if(loader != null)
            {
                 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null)
            {
                expander.cancel();
            }

            // Don't continue:
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * These three literals equal ACTION_PREFIX followed by "action.LOAD", "action.EXPAND" or
     * "action.SAVE", so they share the prefix of the other actions.
     */
    public static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93367.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93367.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93367.PlaylistManager.action.SAVE";

    /**
     * The broadcast actions and ACTION_CANCEL are built from this prefix, and getActionPrefix
     * exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93367" + ".PlaylistManager.";

    /**
     * Extra keys use this separate prefix. Senders and onHandleIntent match only when both use
     * these constants.
     */
    public static final String EXTRAS_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

    /**
     * The load action reads this extra. When it is absent the default is 86400000 ms (one day),
     * and a value of zero or less turns the age test off.
     */
    public static final String EXTRAS_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";

    public static final String ACTION_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These four string-array resource ids feed the expand action and default to 0 when absent.
     */
    public static final String EXTRAS_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    public static final String EXTRAS_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    public static final String EXTRAS_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRAS_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRAS_FILENAME = EXTRAS_PREFIX + "FILENAME";



    public static final String EXTRAS_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
    public static final String EXTRAS_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRAS_STATUS = EXTRAS_PREFIX + "STATUS";

}
