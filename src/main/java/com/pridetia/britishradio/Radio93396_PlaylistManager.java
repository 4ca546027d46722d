/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a full playlist from the current playlist plus string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast. setStatus also stores the status in shared preferences so the static helpers can read
 * progress from anywhere. The static currentPlaylist links the jobs: LOAD and EXPAND replace it,
 * EXPAND uses it as its template and SAVE writes it. CANCEL is caught in onStartCommand, which
 * sets volatile flags the worker checks.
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

//////////////////////////////////////
// PLAYLIST MANAGER SERVICE
//////////////////////////////////////
public class Radio93396_PlaylistManager extends IntentService 
{
    /**
     * Action and broadcast names are built from this prefix, which getActionPrefix returns so
     * callers can match them; extras use the shorter EXTRA_PREFIX.
     */
    private final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93396.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";

    /**
     * Name of the shared-preferences file that holds the last status under PLAYLIST_STATUS_KEY;
     * setStatus writes it and readStatus reads it, so any component with a Context can check
     * progress.
     */
    private final static String STATUS_PREFS_NAME = "com.pridetia.britishradio." + "Radio93396.PlaylistManager";
    private final static String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Default age limit when a LOAD intent carries no max-age extra; createLoadIntent always sets
     * 0, which turns the age check off.
     */
    private final static long ONE_DAY_MILLISECS = 86400000L;

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander of the current job are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    // Returns the action prefix to be used for actions in this class
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    // Helper method that creates an Intent for a LOAD playlist action
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A limit of 0 disables the stale check in loadPlaylist, because that check runs only when
        // the limit is above zero, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Names the worker thread after this class
    public Radio93396_PlaylistManager()
    {
        super(Radio93396_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() 
    {
         super.onCreate();
         // Broadcasts go through LocalBroadcastManager, so they are delivered only within this
         // app's process.
         broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any running loader or expander
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
        {
            // When the status is SAVING, a loader that is saving is left alone so its write can
            // finish; loads, and saves under any other status, are marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            
        }

        // Only an expander that is pending or running is cancelled; a finished one is left as it
        // is.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }
        
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // IntentService runs this on its worker thread, one intent at a time in arrival order, so
        // a LOAD queued before an EXPAND finishes first and sets currentPlaylist for it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is one day; loads built by createLoadIntent pass 0
                // and skip the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A null or empty filename fails before any file access; the error broadcast
                // carries ERROR_LOADING and includes the filename only when it is the empty
                // string.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result: a CANCEL handled during the load, or a
                // cancelled loader, discards the playlist and reports CANCELLED_LOADING. The
                // expander test looks at whatever expander an earlier EXPAND left in the field.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Broadcast message to indicate playlist has loaded (if it's loaded at all)
                    if (playlist != null)
                    {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the template for later EXPAND intents and
                        // the playlist that SAVE writes.
                        currentPlaylist = playlist;

                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                }
                else
                {
                    // Broadcast message to indicate playlist has not loaded (e.g. it's stale/newly installed)
                    Intent intentPlaylistNotLoaded = new Intent();
                    // The playlist is null here when the file was stale, missing, unreadable or
                    // the loader failed; the status extra (STALE, NOT_FOUND or ERROR_LOADING)
                    // tells receivers which.
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once keeps the template fixed even if currentPlaylist
                // is replaced during the expansion.
                Playlist template = currentPlaylist;
                if (template != null)
                {
                    // Retrieve parameters from the intent
                    String templatePlaylistId = template.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the audio items
                    Playlist playlist = null;
                    // A CANCEL that arrived before this job started ends it here with
                    // CANCELLED_EXPANDING and the template's id, without reading any resources.
                    if (!cancelled)
                    {
                        if (template != null)
                        {
                            Resources resources;
                            if ((resources = this.getResources()) != null)
                            {
                                // A new expander is stored in the field before expanding so that
                                // onStartCommand can cancel this run.
                                expander = new Playlist.PlaylistExpander(template.id, template.name);

                                if (expander != null)
                                {
                                    // Each resource extra names a string array; the four arrays
                                    // are read in full and handed to the expander together.
                                    String[] tracks = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist takes version, description, author and
                                    // category from the template; id and name come through the
                                    // constructor.
                                    expander.version = template.version;
                                    expander.description = template.description;
                                    expander.author = template.author;
                                    expander.category = template.category;

                                    // expand takes the arrays in this order and build produces the
                                    // playlist; a cancel during this call is detected afterwards,
                                    // not here.
                                    playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }

                    // A cancel during expand discards the playlist even if build returned one.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // Order matters: the status becomes EXPANDED, AudioService gets the
                        // playlist, currentPlaylist is replaced and the broadcast is sent before
                        // any save, so later SAVE intents write the expanded playlist and not the
                        // template.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is handed the expanded playlist, not the template.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast message to indicate playlist has expanded
                        if (playlist != null)
                        {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save
                        // the stored status no longer reads EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was produced, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                }
                else
                {
                    // No LOAD has set currentPlaylist yet, so there is nothing to expand, and the
                    // error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, which lets CANCEL reach a
            // job that onHandleIntent is still running. The CANCEL intent is still passed to
            // super, and onHandleIntent later ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Mark the loader as cancelled
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    // Pass cancel signal to expander
                    expander.cancel();
                }

                // stopSelf requests the stop that leads to onDestroy, which checks the loader and
                // expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, so a CANCEL during the save marks this
            // one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try 
                {
                    loader.save(this, filename);        
                    setStatus(PlaylistStatus.SAVED);

                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistSaved);
                    return;
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Replacing the field lets onStartCommand and onDestroy cancel this load. The local status
        // below holds only the outcome of the exception paths; the other paths call setStatus
        // directly.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (loader != null)
        {
            try 
            {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING; a failed load records
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with now 100000000, timestamp 10000000 and a limit of 86400000, the age
                // is 90000000, which is over the limit, so the result is STALE. A negative age,
                // from a timestamp later than now, is also treated as stale.
                long fileAge = now - loader.timestamp;

                // If max age in milliseconds is specified, check that the 
                // file age of the playlist is not older than the max acceptable
                // age. If older, then return as stale.
                if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Only a fresh file becomes a playlist. AudioService is told before this method
                // returns, and so before onHandleIntent checks for cancellation.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) 
            {
                // A missing file does not produce the error broadcast: it becomes NOT_FOUND, and
                // onHandleIntent sends PLAYLIST_NOT_LOADED instead.
                status = PlaylistStatus.NOT_FOUND;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    // Convenience method for returning the previously stored playlist status
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet. The stored name goes through valueOf,
        // so a value that is not a PlaylistStatus constant throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistStatusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if ((playlistStatusPrefs != null) && playlistStatusPrefs.contains(PLAYLIST_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(playlistStatusPrefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the in-memory field, so they need no reference to
     * the running service; the value is whatever the last setStatus wrote, even from a finished
     * job.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replacing the playlist here changes the template used by the next EXPAND and the playlist
     * written by the next SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Stores the status of the playlist in memory and in the shared preferences
    private void setStatus(PlaylistStatus newStatus)
    {
        // commit writes synchronously, so a readStatus call right after this sees the new value.
        status = newStatus;
        SharedPreferences playlistStatusPrefs = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistStatusPrefs != null)
        {
            SharedPreferences.Editor playlistStatusPrefsEditor = playlistStatusPrefs.edit();
            if (playlistStatusPrefsEditor != null)
            {
                playlistStatusPrefsEditor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
                playlistStatusPrefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra carries the current status, so setStatus must be called before
        // broadcastError for receivers to see the reason.
        intentError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentError);
    }    
}
