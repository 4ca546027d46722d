/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each outcome goes out as a local broadcast carrying the
 * filename, the playlist id or the status name. Each status change is also committed to shared
 * preferences under the key STATUS, so the static query helpers can read it from any context
 * without a service instance. The last loaded or expanded playlist sits in a static field: load
 * and expand replace it, and expand and save read it. Cancel requests are caught in onStartCommand
 * on the main thread, so they do not wait behind queued work.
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
 * A service that handles loading, expanding and saving Playlists
 */
public class Radio93245_PlaylistManager extends IntentService
{
    /**
     * actions
     */
    private static final String ACTION_PREFIX =
        "com.pridetia.britishradio.Radio93245.PlaylistManager.";
    
    /**
     * Matched against the intent action in onHandleIntent and onStartCommand; createLoadIntent is
     * the only shown builder that uses one of them.
     */
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand rather than in the worker queue, so it can reach a load or expand
     * that is already running.
     */
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    
    /**
     * broadcasts
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when a load ends with no playlist and no cancellation; its EXTRA_STATUS tells cases
     * such as STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries the status name plus whichever of filename and playlist id the caller knows;
     * cancelled loads and expands are reported here as well.
     */
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * extras
     */
    private static final String EXTRA_PREFIX =
        "com.pridetia.britishradio.PlaylistManager.";

    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Load only: a positive value rejects playlists whose stored timestamp is older than this or
     * lies in the future, and zero or less turns the check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Used by expand, together with the titles, descriptions and track types ids below, as
     * string-array resource ids read through getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * When true and EXTRA_FILENAME is not the empty string, the expanded playlist is saved to that
	 * file after BROADCAST_PLAYLIST_EXPANDED is sent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		

    /**
     * the loader and expander currently in use
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Both worker fields are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel whatever the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last passed to setStatus; broadcasts read its name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand; load and expand check it to report a cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled = false;
    
    /**
     * creates an Intent for loading the playlist
     * @param context context in which the intent will be used
     * @param filename name of the file to load
     * @return the intent to use to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this service class, so startService delivers it here.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio93245_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, whereas an intent without this extra gets
        // a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * loads an existing playlist
     * @param filename the name of the file containing the playlist
     * @param maxAgeMillisecs number of milliseconds since "now" beyond which
     * loaded playlists are considered "stale"
     * @return the current playlist, or null if unable to load the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // mark this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            PlaylistStatus errStatus = null;

            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a limit of 86 400 000 ms and a file stamped 90 000 000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and null
                    // is returned. A negative age, meaning a timestamp in the future, is stale
                    // too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before the caller stores it in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.hasFailed())
                    errStatus = PlaylistStatus.ERROR_LOADING;
            }
            catch (FileNotFoundException e)
            {
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }

            // A cancelled load sets no status here; onHandleIntent sees isCancelled and sets
            // CANCELLED_LOADING.
            if (errStatus != null)
            	setStatus(errStatus);
        }
        return playlist;
    }
    
    /**
     * get the current status of the playlist
     * @param context context for obtaining the shared preferences
     * @return status of the playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when nothing was ever stored; valueOf throws
        // IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file, named by ACTION_PREFIX, that setStatus writes.
        SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX,
            Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * Creates the service with a named worker thread.
     */
    public Radio93245_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super(Radio93245_PlaylistManager.class.getSimpleName());
    }
    
    static public String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist=playlist;
    }
    
    /**
     * saves a playlist to a file
     * @param playlist the playlist to be saved
     * @param filename name of the file to save
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast before any file is written.
        if (playlist == null || filename == null || "".equals(filename))
        {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader built from the playlist does the writing; keeping it in the field lets
        // onDestroy see it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try
        {
            playlistLoader.save(this, filename);
            
            // The status is committed before the broadcast, so a receiver calling getStatus
            // already sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * indicates if the loader or expander is currently running
     * @param context our context for obtaining shared preferences
     * @return true if the loader or expander is running, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // The answer is the last committed status, not a check on a running thread.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }
    
    /**
     * indicates if the expander is currently running
     * @param context our context for obtaining shared preferences
     * @return true if the expander is running, otherwise false
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }
    

    /**
     * indicates if the saver or expander is currently running
     * @param context our context for obtaining shared preferences
     * @return true if the saver or expander is running, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Same persisted status as the other helpers; SAVING here covers both a SAVE request and a
        // save that follows an expand.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }
    

    /**
     * persists the status in shared preferences
     * @param status the most recent status
     */
    private void setStatus(PlaylistStatus status)
    {
        // Updated first so that broadcastError, which reads the field, reports this value.
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * broadcasts an error
     * @param filename name of the file that would not load or save
     * @param playlistId id of the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set it before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Unknown values are left out of the intent rather than put in as null.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /** 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Skipped while the stored status is SAVING, so a running save is left alone; otherwise a
        // loader still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
        	playlistLoader != null &&
        	(playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if (playlistExpander != null &&
        	(playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, one intent at a time in arrival order, so load, expand
        // and save never overlap each other.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding turns
                // true as soon as the request is taken.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is tested before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING through BROADCAST_ERROR rather than NOT_LOADED.
                if (cancelled ||
                	(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // The status sent is the one loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                  	bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bIntent);
                }
                else if (playlist != null)
                {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the one later expand and save requests use.
                    currentPlaylist = playlist;
                  	bIntent.putExtra(EXTRA_FILENAME, filename);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Works on the static currentPlaylist, so a load or setCurrentPlaylist must come
        		// first; without one, the final else reports ERROR_EXPANDING with no id.
        		Playlist playlist = currentPlaylist;
        		Playlist expandedPlaylist = null;
        		if (playlist != null)
        		{
            		// The input playlist's id, used to name the playlist in the error broadcasts
            		// below.
            		String oldPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
		    String savedAudioListFileName = intent.getStringExtra(EXTRA_FILENAME);

					boolean shouldSave = false;
					
					// A null filename passes the empty-string test, so shouldSave can still be
					// true; savePlaylist then rejects the null with ERROR_SAVING.
					if ((! "".equals(savedAudioListFileName)) &&	//ignore empty filename
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						shouldSave = true;
				
		
					// A cancel that arrived before expansion starts stops here, before any
					// expander is built.
					if (cancelled)
				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
	
				}
					else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
							{
	                    playlistExpander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
							
	                    if (playlistExpander != null)
						{
	                        String[] files = res.getStringArray(filesResId);
	                        String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
	                        // Copies the input playlist's remaining metadata onto the expander
	                        // before it builds the new playlist.
	                        playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.category = playlist.category;
							playlistExpander.homepage = playlist.homepage;
							expandedPlaylist =
	                                playlistExpander.expand(
										files, titles, descriptions,
										trackTypes).build();
									
						}
					}
				}

					
					// A cancel wins even when expand returned a playlist: nothing is stored,
					// broadcast as expanded or saved.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
				}
					else if (expandedPlaylist != null)
							{
                        // Order: EXPANDED is stored, AudioService is told, currentPlaylist is
                        // replaced and the broadcast sent, then the optional save runs.
                        setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						
                        if (expandedPlaylist != null)
							{
                            Intent bIntent = new Intent();
							bIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(bIntent);
	                    }
						// Saving after the broadcast moves the status on to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (shouldSave)
							savePlaylist(expandedPlaylist, savedAudioListFileName);
	                }
					else
							{
                        // Reached when getResources returned null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
	                }
                }
				else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
				// savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Handled in onStartCommand()
            }
        }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
    	// effect while the worker is still busy with earlier work.
    	if (intent != null)
    	{
        	final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
            	cancelled = true;
	            if (playlistLoader != null)
		            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
	            if (playlistExpander != null)
    	            playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which cancels any expander that is
                // still pending or running.
                stopSelf();
    		}
    	}
    	// The cancel intent is still passed to the queue, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
