/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each status is recorded both in a field and in
 * shared preferences, so other components can poll it through the static status helpers. LOAD
 * reads a saved playlist, rejects it if it is older than the requested age, and publishes it as
 * the shared current playlist. EXPAND builds a larger playlist from that current one using four
 * string-array resources, hands it to AudioService and can save it, while SAVE writes the current
 * playlist to a file. A CANCEL intent is acted on in onStartCommand on the calling thread,
 * flagging the running loader and expander so the worker's later checks report a cancelled status.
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

public class Radio93458_PlaylistManager extends IntentService {
    /**
     * This is the hand-off between requests: a successful LOAD or EXPAND sets it, and later EXPAND
     * and SAVE requests read it. Being static, it outlives any one service instance and stays null
     * until the first success or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This is the leading part of every action string and broadcast action used below, though not
     * of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93458.PlaylistManager.";
    }

    /**
     * Answers from the status last written to shared preferences, not from a live service
     * instance, so any component with a ContextWrapper can ask.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding( ContextWrapper context ) {
        return ( getStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    public Radio93458_PlaylistManager() {
        super( "Radio93458_PlaylistManager" );
    }

    // Builds a load request that accepts the saved playlist whatever its age.
    static Intent newLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.LOAD", null, context,
                Radio93458_PlaylistManager.class );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename );
        // The 0 must be passed explicitly, because onHandleIntent falls back to a one-day limit of
        // 86400000 ms when this extra is absent.
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. The stored text is always an enum name
     * because setStatus writes status.name(), which valueOf needs.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.pridetia.britishradio.Radio93458.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( "STATUS" ) ) {
                status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible there. Broadcasts take their STATUS extra from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; volatile so CANCEL and onDestroy on the main thread reach
     * the current instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never reset, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a busy loader is left alone so the save in progress is not
        // flagged cancelled. In any other status, a loader that is loading or saving is flagged.
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistLoader != null && ( playlistLoader.isLoading() || playlistLoader.isSaving() ) ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            // CANCEL has to be caught here, before queueing. onHandleIntent handles one intent at
            // a time and would only reach this one after the current job ends.
            // super.onStartCommand still queues it, and its branch there does nothing.
            if ( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
                if ( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Playlist playlist;
        String filename, playlistId;
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.LOAD".equals( action ) ) {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus( PlaylistStatus.LOADING );
                filename = intent.getStringExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME" );
                // Defaults to 86400000 ms, one day, when the caller gives no limit.
                final long maxAgeMillisecs = intent.getLongExtra( "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                // A null or empty filename skips the read and reports ERROR_LOADING.
                if ( filename != null && !"".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAgeMillisecs );
                    // Cancellation is only checked after loadPlaylist returns, so a cancel during
                    // the read discards even a successfully loaded playlist and reports
                    // CANCELLED_LOADING.
                    if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else {
                        // A null result gives PLAYLIST_NOT_LOADED, carrying the status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, rather
                        // than the ERROR broadcast.
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( "com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Published before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename );
                                broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                localBroadcastManager.sendBroadcast( broadcastIntent );
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name() );
                            broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename );
                            localBroadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.EXPAND".equals( action ) ) {
                // Works on whatever currentPlaylist holds now. With none, it reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus( PlaylistStatus.EXPANDING );
                playlist = currentPlaylist;
                if ( playlist != null ) {
                    playlistId = playlist.id;
                    // Missing ids default to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException; callers need to supply all four.
                    final int filesResId = intent.getIntExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId = intent.getIntExtra( "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesResId = intent.getIntExtra( "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String saveFilename = intent.getStringExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME" );
                    // A missing filename leaves saveFilename null, which still passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = ( !"".equals( saveFilename ) && intent.getBooleanExtra( "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expanding started is reported at once, with the
                    // playlist id. The status check further down then skips a second report.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                    } else if ( playlist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // Kept in the field so CANCEL and onDestroy can reach it while expand
                            // runs. It copies directory, suffix, base URL and track limit from the
                            // current playlist.
                            playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if ( playlistExpander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                playlistExpander.directory = playlist.directory;
                                playlistExpander.fileSuffix = playlist.fileSuffix;
                                playlistExpander.baseUrl = playlist.baseUrl;
                                playlistExpander.maxTracks = playlist.maxTracks;
                                // Runs to completion on this worker thread. A cancel meanwhile is
                                // only seen through isCancelled afterwards.
                                expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                    if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
                        // The cancel was already reported above.
                    } else if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        // A cancel during expansion discards the built playlist.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else {
                        if ( expandedPlaylist != null ) {
                            setStatus( PlaylistStatus.EXPANDED );
                            // AudioService hears of the expanded playlist before it replaces
                            // currentPlaylist and is broadcast.
                            AudioService.onPlaylistExpanded( expandedPlaylist );
                            if ( expandedPlaylist != null ) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( "com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // From here on, a SAVE request writes the expanded playlist, not
                                // the loaded one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                                localBroadcastManager.sendBroadcast( broadcastIntent );
                            }
                            // Saving runs after the broadcast on the same thread, moving the
                            // status on to SAVING and then SAVED or ERROR_SAVING. EXPANDED is
                            // therefore only briefly the stored status.
                            if ( save ) {
                                savePlaylist( expandedPlaylist, saveFilename );
                            }
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.SAVE".equals( action ) ) {
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                playlist = currentPlaylist;
                filename = intent.getStringExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME" );
                savePlaylist( playlist, filename );
            } else if ( "com.pridetia.britishradio.Radio93458.PlaylistManager.action.CANCEL".equals( action ) ) {
            }
        }
    }

    /**
     * Returns the playlist or null, leaving status FRESH, STALE, NOT_FOUND or ERROR_LOADING. A
     * loader that reports cancelled without failing returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        long currentTimeMillis = 0;
        Playlist playlist = null;
        // Kept in the field so CANCEL and onDestroy can flag it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                // Captured before the read, so age is measured from when loading began.
                currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load( this, filename );
                // A loader that reports cancelled or failed right after load also yields null; a
                // failure sets ERROR_LOADING.
                if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
                    if ( playlistLoader.hasFailed() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return playlist;
                }
                long lastModified = playlistLoader.timestamp;
                long diff = ( currentTimeMillis - lastModified );
                // A limit of 0 or less skips the age test. With the one-day default, a file saved
                // 90000000 ms ago gives diff greater than 86400000 and is STALE. A timestamp in
                // the future gives a negative diff and is STALE too.
                if ( maxAgeMillisecs > 0 ) {
                    if ( diff < 0 || diff > maxAgeMillisecs ) {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                }
                playlist = playlistLoader.createPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // AudioService is told only of playlists that passed the age test.
                AudioService.onPlaylistLoaded( playlist );
            } catch ( FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException iox ) {
                iox.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Every failure path ends in ERROR_SAVING plus an ERROR broadcast with the filename: a null
     * playlist, a null or empty filename, or an IOException. A successful save returns early to
     * skip that.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            // While the status is SAVING, onDestroy sees this loader but does not flag it
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if ( playlistLoader != null ) {
                try {
                    playlistLoader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename );
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                    return;
                } catch ( IOException iox ) {
                    iox.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * The field is updated first and then persisted with commit, which writes synchronously.
     * getStatus elsewhere therefore sees the new value once this returns.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( "com.pridetia.britishradio.Radio93458.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so each caller runs setStatus just before this; every call site
     * does. Filename and id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistID ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistID != null ) {
            broadcastIntent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistID );
        }
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
}
