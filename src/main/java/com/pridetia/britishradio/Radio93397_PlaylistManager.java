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
 * A service to perform loading/saving of a playlist off the UI thread,
 * reporting back to the UI with broadcasts. Also handles expansion of
 * playlists. Note: Playlist.PlaylistLoader performs the actual file I/O
 * of the playlist.
 */
public class Radio93397_PlaylistManager extends IntentService {
    
    /**
     * Action and broadcast names begin with this prefix, so renaming it breaks every sender and
     * receiver that matches on the full string.
     */
    private static final String PREFIX =
            "com.pridetia.britishradio.Radio93397.PlaylistManager.";

    /** Name of the SharedPreferences file the status is persisted to */
    private static final String PREFS_NAME =
            "com.pridetia.britishradio.Radio93397.PlaylistManager";
    
    public static final String ACTION_LOAD =
            PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND =
            PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE =
            PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL =
            PREFIX+"action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX+"broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            PREFIX+"broadcast.ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, without the class name, so
     * callers must use these constants and not build the keys by hand.
     */
    private static final String EXTRA_PREFIX =
            "com.pridetia.britishradio.PlaylistManager.extra.";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Performs the file I/O for loading and saving
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Gets set to true if the service has been asked to cancel
     * the loading/expanding process.
     */
    private volatile boolean cancelled;

    /** To access the singleton messaging service */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The in-memory status read by broadcastError and onDestroy; other components read the copy
     * persisted in SharedPreferences through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio93397_PlaylistManager() {
        super("Radio93397_PlaylistManager");
    }

    /**
     * Create an Intent to load up a playlist file.
     * @param context A context from which to create the Intent
     * @param filename The playlist file to load from private storage.
     * @return
     * An Intent suitable to start the service with
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(
                ACTION_LOAD, null, context, Radio93397_PlaylistManager.class
        );
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check; without this extra onHandleIntent falls back to a
        // one-day limit.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Call the loader to load a playlist file and record the
     * outcome status.
     * 
     * @param filename The filename of the playlist file.
     * @param maxAgeMillis The maximum age of the file, 0 for no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        PlaylistStatus newStatus = null;

        // The loader was assigned on the line above, so this check always passes.
        if (playlistLoader != null) {

            try {

                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled read returns null without changing the status, so the
                // status stays at whatever the caller last set, normally LOADING.
                if ( !playlistLoader.isCancelled() &&
                   ! playlistLoader.hasFailed() )
                {
                    long fileDate = playlistLoader.timestamp;
                    long age = now - fileDate;
                    if ( maxAgeMillis > 0L &&
                        (age < 0 || age > maxAgeMillis)
                    ){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before the caller stores currentPlaylist or
                    // broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.hasFailed())
                {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // swapping the two catch blocks would make NOT_FOUND unreachable.
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (newStatus != null) {
            // Set status if it changed
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * @param context
     * @return The current status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    /**
     * @return The prefix of the action and broadcast names
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * @param playlist The playlist to be set as current playlist
     * Note: doesn't reset the current audio service playlist!
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (
            playlist == null
            || filename == null
            || "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param status Set the status and persisted status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * @param filename
     * @param playlistId
     * Broadcast an error message to the UI
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Getting the broadcast manager for messages to the UI.
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleaning up and aborting
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (
            status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning())
        ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                &&
                (
                  playlistExpander.isPending()
                  || playlistExpander.isRunning()
                )
        ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs the requested load, expand or save action.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            /**
             * Load the playlist
             */
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is missing; createLoadIntent always sets it
                // to 0 for no limit.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L
                );

                if (filename == null|| "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
    
                /* Check if loading was cancelled */ 
                if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null &&
                        playlistExpander.isCancelled()
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
    
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, and it is forwarded
                // unchanged.
                if (playlist == null) {
                    // Don't override status set by loader
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                        EXTRA_STATUS, status.name()
                    );
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if (playlist != null) {
                    // Tell UI thread playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, filename
                            );
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id
                            );
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            /**
             * Expand the loaded playlist
             */
            else if (ACTION_EXPAND.equals(action)) {
    
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Pick up the playlist this expanded playlist will
                // replace
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
    
                // A missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0
                        );
    
                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0
                        );
    
                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                        );

                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0
                        );

                String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );

                // A null filename still passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false
                );

                /*
                 * Build the expanded playlist from the resource
                 * arrays unless the service has been cancelled.
                 */
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources =
                            getResources();

                    if (resources != null) {

                        playlistExpander =
                            new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name
                            );

                        if (playlistExpander != null) {
                            String[] urls =
                                resources.getStringArray(
                                        filesResId
                                );
                            String[] names =
                                resources.getStringArray(
                                        titlesResId
                                );
                            String[] descriptions =
                                resources.getStringArray(
                                        descriptionsResId
                                );
                            String[] trackTypes =
                                resources.getStringArray(
                                        trackTypesResId
                                );

                            playlistExpander.description =
                                    sourcePlaylist.description;
                            playlistExpander.author =
                                    sourcePlaylist.author;
                            playlistExpander.category =
                                    sourcePlaylist.category;
                            playlistExpander.artwork =
                                    sourcePlaylist.artwork;

                            // The expander copies only the id and title from its constructor, so
                            // the other metadata fields are copied across by hand first.
                            playlist =
                                playlistExpander.expand(
                                    urls,
                                    names,
                                    descriptions,
                                    trackTypes
                            )
                            .build();
                        }
                    }
                }

                /*
                 * Check if the expansion was cancelled after it had
                 * started
                 */
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Tell UI thread playlist has been expanded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id
                                );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so status moves from EXPANDED to
                    // SAVING to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            /**
             * Save the current playlist to private storage
             */
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; when it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );
                savePlaylist(currentPlaylist, filename);
            }
            /**
             * Cancellation is handled in onStartCommand.
             */
            else if (ACTION_CANCEL.equals(action)) {
                // Deliberate no-op
            }
        }
    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread while onHandleIntent
     * is still busy on the worker thread; a queued cancel intent would only be seen after the work
     * finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A cancel command aborts any loading or expansion and
        // stops the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Drop out loading the playlist file
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                // Drop out of expansion
                playlistExpander.cancel();
            }
            // stopSelf still lets super queue the intent, and the queued CANCEL then reaches
            // onHandleIntent as a no-op.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
