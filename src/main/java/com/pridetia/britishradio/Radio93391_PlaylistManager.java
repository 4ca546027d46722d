/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static getStatus and isX queries
 * can read progress from any component. A successful load or expand stores its result in the
 * static sharedPlaylist. A later ACTION_EXPAND uses that playlist as its base and ACTION_SAVE
 * writes it out, so both need an earlier load or expand. Cancel requests are caught in
 * onStartCommand on the main thread and flag whatever loader or expander the worker is using.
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

public class Radio93391_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile; each keeps the most recent loader or expander after it
	 * finishes.
	 */
	private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so once set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last written to preferences; broadcastError and the NOT_LOADED broadcast
     * send its name, and onDestroy reads it so a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Private preferences file whose only key is KEY_STATUS; setStatus writes it and getStatus
     * reads it.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93391.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    public Radio93391_PlaylistManager() {
        super("Radio93391_PlaylistManager");

    }
    
    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist,
     * so a stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD,
                null, context, Radio93391_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }
    
    
    /**
     * Loads filename through a new loader and returns the built playlist, or null when it is
     * stale, missing, unreadable or cancelled. Status is set here for every outcome except
     * cancellation, which stays at LOADING until onHandleIntent detects it through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stored in the field before loading starts, so a cancel on the main thread can reach this
    	// loader.
    	loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                long now = System.currentTimeMillis(),
                        age = 0;

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // With the 24 h default of 86,400,000 ms, a file saved 25 h ago gives an age
                    // of 90,000,000 and is STALE. A timestamp in the future gives a negative age
                    // and is also STALE. A maxAgeMillis of 0 or less skips this test.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                   
                    // The audio service learns of the new playlist before the caller sends
                    // ACTION_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    
    /**
     * Reads the status last committed by setStatus, so any component can call it; returns UNKNOWN
     * when nothing has been stored yet. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93391.PlaylistManager.";
    }
    
    
   

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
   
    
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    
    
    
    /**
     * Each check reads the persisted status again, so the answer reflects the last setStatus call
     * made by any instance of the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Writes playlist to filename through a loader that wraps it, then broadcasts
     * ACTION_PLAYLIST_SAVED. A null playlist, or a null or empty filename, ends as ERROR_SAVING
     * with an error broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is created, because onDestroy checks this status and
        // leaves the loader running while it is SAVING.
        setStatus(PlaylistStatus.SAVING);

        if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // signal save complete
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioException) {
                ioException.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and a receiver that calls getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers must call setStatus first;
     * EXTRA_STATUS tells the receiver which stage failed. A null filename or id is left out of the
     * intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call because every broadcast in this class goes
        // through it, and so only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
	/**
	 * Each action name is built from getActionPrefix(); ACTION_SAVE is private and the other
	 * action names are public.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	
	private static final String KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
	public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance and is shared through getSharedPlaylist and
     * setSharedPlaylist; each successful load or expand replaces it.
     */
    private static Playlist sharedPlaylist;
	
    
    
	
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request instead of waiting its turn. The cancel intent
     * is still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent then see isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader is cancelled only while it is pending or running and no save is under way, so a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 24 h: 1000 × 60 × 60 × 24 = 86,400,000
                // ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loadPlaylist returns and takes precedence over its
                // result: a playlist loaded just before a cancel is dropped, and ACTION_ERROR with
                // CANCELLED_LOADING is sent instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers of ACTION_PLAYLIST_LOADED can read
                        // it through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS tells the receiver why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier load or expand; with none,
                // it ends as ERROR_EXPANDING with no id.
                Playlist base = sharedPlaylist;
                String playlistId = base != null ? base.id : null;
                int filesResourceId = 0;

                if (base != null) {
                    boolean save = false;
                    Resources resources = null;

                    // Each id defaults to 0, which is never a valid resource, so getStringArray
                    // below throws Resources.NotFoundException unless all four ids are supplied.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be true with no name, and
                    // savePlaylist then ends as ERROR_SAVING; an empty name keeps save false.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        resources = this.getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the base's id and name, and the lines
                            // below copy its other metadata; the four resource arrays supply the
                            // tracks.
                            expander = new Playlist.PlaylistExpander(base.id, base.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.description = base.description;
                                expander.author = base.author;
                                expander.category = base.category;
                                expander.language = base.language;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() throws away the result here, before it
                    // replaces sharedPlaylist or reaches the audio service.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is given the expanded result here, not the base playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the base, so a later ACTION_EXPAND or ACTION_SAVE works on
                            // this expanded playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever sharedPlaylist holds now; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
