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
 * This service handles loading, expanding and saving a playlist.
 * Progress is reported to the application through local broadcasts.
 */

public class Radio93477_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93477.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93477.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93477.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCE_FILENAME = "com.pridetia.britishradio.Radio93477.PlaylistManager";
    private static final String PREFERENCE_PLAYLIST_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * The status of the playlist loading or expanding process
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The playlist loading and expanding process has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts progress reports to the application.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * This intent service handles loading, expanding and saving a playlist
     * in response to intents that direct it to do so.
     */
    public Radio93477_PlaylistManager() {
        super( "Radio93477_PlaylistManager" );
    }

    /**
     * Creates an Intent to load the playlist.
     *
     * @param context the context where this is running
     * @param loadFilename the playlist will be loaded from this file
     * @return the launch intent
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent launcher = new Intent( ACTION_LOAD, null, context, Radio93477_PlaylistManager.class );
        launcher.putExtra( EXTRA_FILENAME, loadFilename );
        // a max age of 0 means the loaded playlist is never considered stale
        launcher.putExtra( EXTRA_MAX_AGE_MILLISECS, (long)0 );
        return launcher;
    }

    /**
     * Loads the playlist from the specified file.
     * Returns null if loading was cancelled or failed, or if the loaded data is stale.
     * @param loadFilename    The filename to load the playlist from.
     * @param maxAge The maximum age of the loaded data in milliseconds, or 0 for no limit.
     * @return Playlist
     */
    private Playlist loadPlaylist( String loadFilename, long maxAge ) {
        Playlist loadedPlaylist = null;     // null indicates we don't have a playlist yet.
        // Get playlist loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if( playlistLoader != null ) {
            try {
                // remember start time of load operation
                long start = System.currentTimeMillis();
                // load the playlist
                playlistLoader.load( this, loadFilename );
                // stop if loading was cancelled or did not complete
                if( playlistLoader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
                if( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) return null;
                // calculate age of the loaded data
                long age = start - playlistLoader.timestamp;
                // if maxAge is non-zero, and the playlist age is outside of it (either earlier or after), then return null to indicate the new playlist has not been loaded.
                if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                    setStatus( PlaylistStatus.STALE );
                    loadedPlaylist = null;
                }
                else {
                    loadedPlaylist = playlistLoader.createPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // The audio service is told only on a fresh load; a STALE or failed load
                    // leaves it untouched.
                    AudioService.onPlaylistLoaded( loadedPlaylist );
                }
                return loadedPlaylist;
            }
            // Return null to indicate the playlist has not been loaded.
            catch( FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                // an error occurred reading a file
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return null;
    }

    /**
     * Gets the playlist loading and expanding status.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        // read the status from the shared preferences
        SharedPreferences myPrefs = context.getSharedPreferences( PREFERENCE_FILENAME, Context.MODE_PRIVATE );
        if( myPrefs != null && myPrefs.contains( PREFERENCE_PLAYLIST_STATUS ) ) {
            // valueOf throws if the stored string is not a PlaylistStatus name, for example after
            // a constant is renamed, so stored names must stay in step with the enum.
            return PlaylistStatus.valueOf( myPrefs.getString( PREFERENCE_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * Sets the specified playlist as the current playlist.
     */
    static void setCurrentPlaylist( Playlist newCurrentPlaylist ) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Gets the broadcast action prefix for this service.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93477.PlaylistManager.";
    }

    /**
     * Saves the specified playlist to the specified filename and reports back to the application.
     */
    private void savePlaylist( Playlist playlist, String saveFilename ) {
        if( playlist == null || saveFilename == null || "".equals( saveFilename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            // The saveFilename passed here may be null; broadcastError then leaves out the
            // filename extra.
            broadcastError( saveFilename, null );
        }
        else {
            setStatus( PlaylistStatus.SAVING );
            // Saving reuses the playlistLoader field, so onDestroy sees this loader; the SAVING
            // status set above keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if( playlistLoader == null ) return;
            try {
                playlistLoader.save( this, saveFilename );
                setStatus( PlaylistStatus.SAVED );
                // broadcast SAVED intent if a playlist was saved
                Intent bcastIntent = new Intent();
                bcastIntent.setAction( ACTION_PLAYLIST_SAVED );
                bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                bcastIntent.putExtra( EXTRA_FILENAME, saveFilename );
                broadcaster.sendBroadcast( bcastIntent );
            }
            // report a saving error to the application
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( saveFilename, null );
            }
        }
    }

    /**
     * Sets the playlist loading/expanding status and saves it as a preference.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        // get the shared prefs editor and set the preference then commit it.
        SharedPreferences myPrefs = this.getSharedPreferences( PREFERENCE_FILENAME, Context.MODE_PRIVATE );
        if( myPrefs != null ) {
            SharedPreferences.Editor editor = myPrefs.edit();
            if( editor != null ) {
                editor.putString( PREFERENCE_PLAYLIST_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent with the specified status, file name and playlist id.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction( ACTION_PLAYLIST_MANAGER_ERROR );
        bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        bcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null ) bcastIntent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null ) bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast( bcastIntent );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up broadcast manager for sending progress reports.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // stop a running loader unless the playlist is being saved
        if( status != PlaylistStatus.SAVING && playlistLoader != null ) {
            if( playlistLoader.isRunning() || playlistLoader.isPending() ) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if( playlistExpander != null ) {
            if( playlistExpander.isRunning() || playlistExpander.isPending() ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String loadFilename = intent.getStringExtra( EXTRA_FILENAME );
                // An intent without this extra falls back to one day (24 * 60 * 60 * 1000 =
                // 86400000 ms), so only callers that pass 0 turn the staleness check off.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
                // don't attempt to load a file that is not specified
                if( loadFilename == null || "".equals( loadFilename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( loadFilename, null );
                }
                else {
                    // load the current playlist from the specified file
                    Playlist loadedPlaylist = loadPlaylist( loadFilename, maxAge );
                    // inform application if the loading/expanding process has been cancelled
                    if( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( loadFilename, null );
                    }
                    // there was an error loading the file
                    else if( loadedPlaylist == null ) {
                        // broadcast that no playlist was loaded
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever
                        // loadPlaylist set; receivers use it to tell why nothing was loaded.
                        bcastIntent.putExtra( EXTRA_STATUS, status.name() );
                        bcastIntent.putExtra( EXTRA_FILENAME, loadFilename );
                        broadcaster.sendBroadcast( bcastIntent );
                    }
                    // we have loaded the playlist
                    else {
                        // broadcast LOADED intent if a playlist was loaded
                        if( loadedPlaylist != null ) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction( ACTION_PLAYLIST_LOADED );
                            bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // set the current playlist to the loaded playlist
                            currentPlaylist = loadedPlaylist;
                            bcastIntent.putExtra( EXTRA_FILENAME, loadFilename );
                            bcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
                            broadcaster.sendBroadcast( bcastIntent );
                        }
                    }
                }
            }
            else if( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Expanding always starts from the playlist last loaded, expanded or set; without
                // one, it reports an error and stops.
                Playlist basePlaylist = currentPlaylist;
                if( basePlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                String playlistId = basePlaylist.id;
                // A missing resource ID defaults to 0, and getStringArray throws for an ID it
                // cannot find, so all four array extras must be supplied.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename passes this test, but savePlaylist then reports ERROR_SAVING
                // instead of writing.
                boolean saveAfterExpanding = !"".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                Playlist result = null;
                if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, basePlaylist.id );
                    return;
                }
                else {
                    Resources resources = getResources();
                    if( resources != null ) {
                        // Get the playlist expander and configure it with the settings it needs.
                        playlistExpander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );
                        if( playlistExpander != null ) {
                            // Open the arrays specified by the resource IDs.
                            String[] filenamesArray = resources.getStringArray( filesResId );
                            String[] titlesArray = resources.getStringArray( titlesResId );
                            String[] descriptionsArray = resources.getStringArray( descriptionsResId );
                            String[] trackTypesArray = resources.getStringArray( trackTypesResId );
                            // initialise the playlist expander using the settings of the base playlist
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.playMode = basePlaylist.playMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.sortOrder = basePlaylist.sortOrder;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            // expand the base playlist with the arrays
                            result = expander.expand( filenamesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
                        }
                    }
                }
                // The expander may be cancelled from onStartCommand while expand runs; in that
                // case any result is dropped and the current playlist is kept.
                if( playlistExpander != null && playlistExpander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }
                if( result != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // inform audio service if a playlist was expanded
                    AudioService.onPlaylistExpanded( result );
                    // broadcast EXPANDED intent if a playlist was expanded
                    if( result != null ) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                        bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // set the current playlist to the expanded playlist
                        currentPlaylist = result;
                        bcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
                        broadcaster.sendBroadcast( bcastIntent );
                    }
                    if( saveAfterExpanding ) {
                        savePlaylist( result, saveFilename );
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            }
            else if( ACTION_SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                // save the current playlist to the specified file
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if( ACTION_CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( intent != null ) {
            String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) ) {
                // The cancelled flag is never cleared. Further load or expand intents handled by
                // this same instance will be treated as cancelled.
                cancelled = true;
                if( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander that is
                // still running or waiting.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Returns true if the playlist manager is expanding the playlist.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        // Both checks read the persisted status, which stays at LOADING or EXPANDING if the
        // process dies part way through.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


}
