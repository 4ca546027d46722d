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
 * IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Every status change is also written to
 * shared preferences so other components can read it later.
 */
public class Radio93363_PlaylistManager extends IntentService
{
    // The current playlist. Set during load operations or playlist expansion operations.
    private static Playlist currentPlaylist;
    // Used for notification when a playlist has been loaded, expanded, saved, etc.
    private LocalBroadcastManager broadcastManager;
    // Status of the playlist manager, also stored in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Used when loading or saving the playlist.
    private volatile Playlist.PlaylistLoader loader;
    // Used when expanding the playlist.
    private volatile Playlist.PlaylistExpander expander;
    // Set when a CANCEL request arrives to abort the currently in progress loading or expanding operation.
    private volatile boolean cancelled;

    public Radio93363_PlaylistManager()
    {
        super("Radio93363_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service is stopped, including after a CANCEL request, so any loader or
     * expander still working is flagged to stop. A loader that is saving is left to finish so the
     * file is not abandoned part-way.
     */
    @Override
    public void onDestroy()
    {
        // Stop the loader if it's currently running.
        if (status != PlaylistStatus.SAVING  &&  loader != null)
            if (loader.isLoading()  ||  loader.isSaving())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Stop the expansion if it's currently running.
        if  (expander != null)
            if  (expander.isRunning()  ||  expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, and a CANCEL that reaches the queue does nothing here because
        // onStartCommand has already handled it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day in milliseconds (24*60*60*1000 =
                // 86400000). Requests from createLoadIntent send 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty filename is reported as ERROR_LOADING without any loader being
                // created.
                if (filename != null  &&  ! "".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Only notify if neither the service, the loader nor the expander was cancelled.
                    if ( ! cancelled
                            &&  (loader == null  ||  ! loader.isCancelled())
                            &&  (expander == null  ||  ! expander.isCancelled()))
                    {
                        // A null playlist here means the load was not cancelled but the file was
                        // missing, stale or unreadable. The status set inside loadPlaylist is what
                        // the NOT_LOADED broadcast carries.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Publish play list info
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // uncancelled load, so a failed load keeps the previous playlist.
                                currentPlaylist = playlist;
                                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        }
                        else
                        {
                            // Publish not loaded
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    }
                    else
                    {
                        // Cancellation from the service, the loader or the expander is reported
                        // the same way, as an error broadcast with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current when the request is taken from
                // the queue. It needs a load or setCurrentPlaylist to have run first, or it ends
                // with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    boolean savePlaylistAfterExpanding = false;
                    Playlist newPlaylist = null;
                    // The id is kept separately so the error broadcasts still name the playlist
                    // that was meant to be expanded.
                    String playlistToExpandId = playlistToExpand.id;
                    // The four resource IDs default to 0 when their extras are missing.
                    // getStringArray with 0 throws Resources.NotFoundException, so callers must
                    // always supply all four.
                    int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested without a
                    // filename. savePlaylist then reports ERROR_SAVING.
                    if ( ! "".equals(filename))
                        savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id, filename, name,
                            // creation time, version and tracks, so the new tracks are added after
                            // the existing ones.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] songFilenames = resources.getStringArray(resId);
                                String[] songTitles = resources.getStringArray(titlesResId);
                                String[] songDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = playlistToExpand.name;
                                expander.createdAt = playlistToExpand.createdAt;
                                expander.version = playlistToExpand.version;
                                expander.tracks = playlistToExpand.tracks;
                                newPlaylist = expander.expand(songFilenames, songTitles, songDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was never created, this test passes and the missing result
                    // is reported as ERROR_EXPANDING.
                    if (expander == null  ||  ! expander.isCancelled())
                    {
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service is given the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null)
                            {
                                // Publish play list info
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_EXPANDED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent
                                // and before the optional save, so both receivers and the save see
                                // the expanded playlist.
                                currentPlaylist = newPlaylist;
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                            if (savePlaylistAfterExpanding)
                                savePlaylist(newPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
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
                // Saves whatever playlist is current at this moment. A null playlist or a missing
                // filename results in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    /**
     * CANCEL is handled here, on the calling thread, because onHandleIntent runs queued requests
     * one after another and would only see it after the running job ends. Setting the flags stops
     * the job that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction()))
        {
            // This flag is never cleared, so every request handled later by this service instance
            // also counts as cancelled.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued, and the no-op branch in
        // onHandleIntent absorbs it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Actions.
    //
    /// Action to load the playlist.
    private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93363.PlaylistManager.action.LOAD";
    /// Action to expand the playlist.
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93363.PlaylistManager.action.EXPAND";
    /// Action to save the playlist.
    private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93363.PlaylistManager.action.SAVE";
    /// Action to cancel any in-progress action (load or expand). The current playlist is not saved.
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93363.PlaylistManager.action.CANCEL";

    //
    // Extras.
    //
    /// Actually, maximum delta between current time and file's last modified date (used to determine
    /// if the cached file is fresh enough).
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /// The resource ID of a string array of song files to add to the playlist.
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    /// The resource ID of a string array of song titles to add to the playlist.
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    /// The resource ID of a string array of song descriptions to add to the playlist.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /// The resource ID of a string array of track types to add to the playlist.
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /// The ID of the playlist the broadcast refers to.
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /// The status of the playlist manager when the broadcast was sent. The name of one of the
    /// values of @ref PlaylistStatus.
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    //
    // Broadcasts.
    //
    /// The playlist has been loaded from file.
    private static final String BROADCAST_LOADED = "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /// The playlist could not be loaded.
    private static final String BROADCAST_NOT_LOADED = "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /// The playlist has been expanded.
    private static final String BROADCAST_EXPANDED = "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /// The playlist has been saved to file.
    private static final String BROADCAST_SAVED = "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /// One of the actions could not be completed.
    private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.ERROR";

    //
    // Constants.
    //
    /// Name of preferences that are stored across service invocations.
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93363.PlaylistManager";
    /// Name of status value stored in application preferences across service invocations.
    private static final String STATUS_KEY = "STATUS";

    //
    // Public method to retrieve the action to receive broadcasts.
    //
    public static String getActionPrefix()
    {
        // Callers can use this prefix to match broadcast actions, but it holds only for the
        // actions containing ".Radio93363.PlaylistManager."; the extra keys use a different
        // prefix.
        return PREFS_NAME + ".";
    }

    /// @brief A static method for obtaining the playlist's status.
    /// @return The status of the playlist (across service invocations).
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /// @return True if the playlist is currently being expanded.
    static boolean isExpanding(ContextWrapper context)
    {
        // The status comes from shared preferences, so it can still read EXPANDING after the
        // service process has gone away mid-task.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    /// @brief A static method to set the current playlist.
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio93363_PlaylistManager.currentPlaylist = playlist;
    }

    /// @brief A static method to obtain a reference to the currently loaded playlist.
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the built playlist only when the file loaded, was not cancelled and is fresh enough.
     * In every other case it returns null, and the outcome is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading so that the load duration does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Don't proceed if the loader was cancelled or failed.
                if ( ! loader.isCancelled()  &&  ! loader.hasFailed())
                {
                    long fileAge = currentTime - loader.timestamp;
                    // A maxAge of zero or less accepts any file age. A negative age, meaning a
                    // timestamp in the future, counts as stale.
                    if (maxAge <= 0  ||  fileAge >= 0  &&  fileAge <= maxAge)
                    {
                        // Loading playlist...
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if ( ! loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once. A successful save sends SAVED,
     * and a failed one sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null  ||  filename == null  ||  "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving uses a new loader, so onDestroy and CANCEL act on this loader rather than the
            // earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify capable observers...
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_SAVED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    //
    // Static helper methods.
    //
    /// @brief Method to create a LOAD request intent.
    /// @param context A reference to the current app context.
    /// @param filename The playlist's filename.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93363_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes a load accept the cached file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * The in-memory status is set first, so a broadcast sent right after this reports the new
     * value. commit() writes to disk synchronously before returning.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(STATUS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null. The status is
     * read from the field at the moment the broadcast is built.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }
}
