package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an IntentService that loads, expands or saves a
 * playlist in the background.
 * 
 * After loading it broadcasts either that loading has finished
 * successfully (PLAYLIST_LOADED), not finished successfully
 * (PLAYLIST_NOT_LOADED) or there has been an error (ERROR).
 * 
 * After expanding it broadcasts either that expanding has finished
 * successfully (PLAYLIST_EXPANDED) or there has been an error (ERROR).
 * 
 * After saving it broadcasts either that saving has finished
 * successfully (PLAYLIST_SAVED) or there has been an error (ERROR).
 */
public class Radio93416_PlaylistManager extends IntentService
{
    static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93416.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The loader for this PlaylistManager, if any
    private volatile PlaylistLoader playlistLoader;
    
    // The expander for this PlaylistManager, if any
    private volatile PlaylistExpander playlistExpander;

    // Whether this PlaylistManager has been cancelled
    private volatile boolean cancelled;

    // This PlaylistManager's local broadcast manager, which broadcasts to local clients
    private LocalBroadcastManager localBroadcastManager;

    // The current status of this service, e.g. PlaylistStatus.SAVING
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The current playlist
    private static Playlist currentPlaylist;


    /**
     * Create an Intent to load a playlist on PlaylistManager.
     * 
     * @param callingContext  the calling context
     * @param filename  the expanded filename of the playlist to load
     * @return  an Intent that will load the specified file as a playlist
     */
    static Intent createLoadIntent(Context callingContext, String filename)
    {
        // ACTION_LOAD is passed as the action, so onHandleIntent routes this Intent to the load
        // branch.
        Intent intent = new Intent(ACTION_LOAD,
                                   null, callingContext, Radio93416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // loaded. Without this extra the load branch would fall back to a 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Default constructor.
     */
    public Radio93416_PlaylistManager()
    {
        // IntentService uses this name for its worker thread. Every intent is handled in turn on
        // that one thread.
        super("Radio93416_PlaylistManager");
    }


    /**
     * Load a playlist from a given file.
     * @param filename  the expanded filename of the playlist to load
     * @param maxAgeMillisecs  if the saved file is too old, it can't be loaded
     * @return  the saved playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        // Load a playlist from a file if it is no more than maxAgeMillisecs old
        playlistLoader = new PlaylistLoader();
        // The field is volatile because onStartCommand and onDestroy read it on the main thread to
        // cancel the loader while this worker thread uses it.
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the file is read, so the age is measured from when the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                
                // Has it been cancelled?
                if (playlistLoader.isCancelled())
                {
                    // Don't do anything more
                }
                // Has loading failed?
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // The age is the time elapsed since the playlist was saved. For example, now =
                    // 10,000 and savedTimeMillis = 4,000 give diff = 6,000, which is too old when
                    // maxAgeMillisecs = 5,000.
                    long diff = now - playlistLoader.timestamp;
                        
                    // Too old?
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
                    {
                        // Don't load
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Now we can provision the new playlist
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gives NOT_FOUND, not an error. onHandleIntent then sends
                // PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // The result is null after a cancel, a failure, a stale file or an exception. The cause is
        // shown only by the status that was set.
        return playlist;
    }


    /**
     * Return the current status of loading or saving a playlist.
     * 
     * @param contextWrapper  the current context
     * @return  PlaylistStatus.UNKNOWN if not stored in preferences, or the
     * current status from preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        
        // Get a shared preferences object
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Does the status exist in the shared preferences object?
            if (prefs.contains("STATUS"))
            {
                // Read the stored status
                String storedName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is no longer a
                // PlaylistStatus constant.
                newStatus = PlaylistStatus.valueOf(storedName);
            }
        }
        
        // The status is read from shared preferences, not from a running service. Callers in any
        // component see the last status written, even after the service has stopped.
        return newStatus;
    }

    
    /**
     * @return  the action prefix
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    
    /**
     * Set the current loaded playlist.
     * @param newCurrentPlaylist  the current loaded playlist
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }
    
    
    /**
     * Save a playlist.
     * @param playlist  the playlist to save
     * @param filename  name of file to save playlist in
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING.
        if (playlist != null &&
            filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast to any clients that the playlist has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // The return skips the error handling below. Reaching the end of the method
                    // means the input was rejected or the save threw.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        // On an IOException the error broadcast still carries the filename, so clients can tell
        // which save failed.
        broadcastError(filename, null /*playlistId*/);
    }
    
    
    /**
     * Set the current status of loading or saving a playlist both locally
     * and in the shared preferences.
     * 
     * @param newStatus  the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The status is kept in a field for broadcasts and onDestroy, and in preferences for the
        // static getters.
        status = newStatus;
        
        // Save status as shared preference
        SharedPreferences prefs = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on this worker thread, so a following getStatus from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    
    /**
     * Broadcast any error when loading or saving a playlist.
     * 
     * @param filename  name of file
     * @param playlistId  the playlist Id
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast any error
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call goes out as EXTRA_STATUS, so callers must call
        // setStatus first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * @return  the current loaded playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    
    /**
     * Return whether a playlist is being expanded.
     * 
     * @param contextWrapper  the current context
     * @return  true if a playlist is being expanded, else false
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Return whether a playlist is being loaded or expanded.
     * 
     * @param contextWrapper  the current context
     * @return  true if a playlist is being loaded or expanded, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return
            currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }
    

    /**
     * Return whether a playlist is being saved or expanded.
     * 
     * @param contextWrapper  the current context
     * @return  true if a playlist is being saved or expanded, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return
            currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }
    

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Create a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // If this PlaylistManager is destroyed while a PlaylistLoader or a PlaylistExpander
        // is running, cancel it
        if (status != PlaylistStatus.SAVING &&
        	playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // The loader is cancelled by setting its state field directly. The loader and the
            // expander are cancelled in different ways.
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true while this intent runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit defaults to 24 hours, in milliseconds.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Don't do anything more if this PlaylistManager has been cancelled,
                    // or its PlaylistLoader has been cancelled,
                    // or its PlaylistExpander has been cancelled
                    if (cancelled ||
                        playlistLoader != null &&
                        playlistLoader.isCancelled() ||
                        playlistExpander != null &&
                        playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                    }
                    
                    // Playlist not loaded?
                    else if (playlist == null)
                    {
                        // Broadcast to any clients that the requested playlist was not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one set inside loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }

                    // If the playlist has been loaded, broadcast back the playlist Id
                    else if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static, so it outlives this service instance and is
                        // what the expand and save actions work on.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /*playlistId*/);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the last loaded or expanded playlist, not on data in the
                // Intent.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;

                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it. The exception is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean isSaving =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist using the resource ids

                    // Don't do anything more if this PlaylistManager has been cancelled
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, playlistToExpand.id);
                        return;
                    }

                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Create a PlaylistExpander
                            playlistExpander = new PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.title);
                            if (playlistExpander != null)
                            {
                                // Get the files, titles, descriptions and track types as arrays
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description =
                                    playlistToExpand.description;
                                playlistExpander.source =
                                    playlistToExpand.source;
                                playlistExpander.author =
                                    playlistToExpand.author;
                                playlistExpander.icon =
                                    playlistToExpand.icon;
                    
                                // Expand the playlist
                                playlist = playlistExpander.expand(
                                                   filesArray,
                                                   titlesArray,
                                                   descriptionsArray,
                                                   trackTypesArray).build();
                            }
                        }
                    }

                    // Don't do anything more if the expansion has been cancelled
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                    }

                    // Playlist expanded?
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all use the expanded
                        // result.
                        AudioService.onPlaylistExpanded(playlist);

                        // If the playlist has been expanded, broadcast back the playlist Id
                        if (playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist
                        if (isSaving)
                        {
                            // This runs only after the EXPANDED broadcast, so clients see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    }

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /*filename*/, null /*playlistId*/);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored before savePlaylist checks its input, so the error path
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            // Was a cancel action sent?
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // reaches the worker that is busy now. The flag is never reset, so later intents
                // on this instance also count as cancelled.
                cancelled = true;
                
                // If there is a PlaylistLoader, cancel it
                if (playlistLoader != null)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }

                // If there is a PlaylistExpander, cancel it
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stop this service
                stopSelf();
            }
        }
        
        // Calling the superclass still queues the intent, so a cancel also reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
