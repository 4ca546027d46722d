/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome through local
 * broadcasts. Callers send an ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intent with the REQUEST_
 * extras, and onHandleIntent passes it to loadPlaylist, the inline expand path or savePlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static readStatus helpers can query it from other components, and the error and not-loaded
 * broadcasts copy that status. A cancel intent takes effect at once, in onStartCommand, by
 * flagging the running loader or expander. Expand and save work on currentPlaylist, so a load or
 * setCurrentPlaylist must come first.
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

public class Radio93373_PlaylistManager extends IntentService
{
    public Radio93373_PlaylistManager()
    {
        // IntentService needs a name, which it gives to its worker thread; the simple class name
        // is used here.
        super (Radio93373_PlaylistManager.class.getSimpleName ());
    }


    /**
     * Shared root for action and broadcast names; with its trailing dot removed it also names the
     * preferences file.
     */
    public static String getActionPrefix()
    {
        return "com.pridetia.britishradio.Radio93373.PlaylistManager.";
    }

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

    /**
     * Request actions; ACTION_CANCEL is acted on in onStartCommand, and the others are handled in
     * arrival order on the worker thread.
     */
    static final String ACTION_LOAD = getActionPrefix () + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix () + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix () + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix () + "action.CANCEL";

    /**
     * Keys read from request intents. REQUEST_FILENAME and EXTRA_FILENAME build the same string,
     * so one key reads a filename written under the other.
     */
    static final String REQUEST_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String REQUEST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String REQUEST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String REQUEST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String REQUEST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String REQUEST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String REQUEST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the final dot, giving the file name
     * com.pridetia.britishradio.Radio93373.PlaylistManager.
     */
    private static final String SHAREDPREFS_FILE = getActionPrefix ().substring (0, getActionPrefix ().length () - 1);
    private static final String SHAREDPREF_KEY_STATUS = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for these
     * actions get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix () + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix () + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix () + "broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /** The currently loaded playlist - singleton. */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the load and expand paths on the
     * worker thread after their work returns.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; the main thread flags it cancelled while the worker thread
     * may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** A load request that accepts the saved playlist whatever its age. */
    static Intent newLoadIntent (Context context, String filename)
    {
        final Intent intent = new Intent (ACTION_LOAD, null, context, Radio93373_PlaylistManager.class);
        intent.putExtra (REQUEST_FILENAME, filename);
        // Zero turns off the age check, because loadPlaylist tests maxAgeMillisecs > 0 before it
        // compares ages.
        intent.putExtra (REQUEST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        // Created once here; every broadcast helper below needs it to be non-null.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy ()
    {
        // Cancel unfinished loader work, unless a save is in progress.
        if ( (status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isLoading () || loader.isSaving ()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled only while it reports that it is running.
        if ( (expander != null) && (expander.isRunning () || expander.isRunning ()) )
            expander.cancel ();
        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if ( (intent != null) && (ACTION_CANCEL.equals (intent.getAction ())) )
        {
            // We handle a cancel intent here in onStartCommand (), rather than passing it
            // to the handler in onHandleIntent ()
            // because if we queue the cancel intent, it would NOT get actioned until after
            // the running intent has completed.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel ();
            // stopSelf leads to onDestroy, which flags the same loader and expander again.
            stopSelf ();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();

            if ( ACTION_LOAD.equals (action) )
            {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (REQUEST_FILENAME);
                // Without the extra, a saved playlist older than 86,400,000 ms is reported as
                // STALE.
                final long maxAgeMillisecs =
                        intent.getLongExtra
                            (REQUEST_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);   // default = one day
                if ( (filename != null) && !"".equals (filename) )
                {
                    final Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns: a playlist loaded during a cancel may
                    // already have reached AudioService.onPlaylistLoaded, but it is dropped here
                    // and currentPlaylist stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled ())
                            || (expander != null && expander.isCancelled ()))
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null)
                    {
                        onPlaylistLoaded (playlist, filename);
                    }
                    else
                    {
                        // Reached for a stale, missing or failed load; EXTRA_STATUS tells which,
                        // for example STALE when the saved file is older than maxAgeMillisecs.
                        final Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name ());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast (broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename fails before any loader is created.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if ( ACTION_EXPAND.equals (action) )
            {
                setStatus (PlaylistStatus.EXPANDING);
                // A local copy, so the whole expand uses one base even if setCurrentPlaylist runs
                // in the meantime.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null)
                {
                    final String basePlaylistId = basePlaylist.id;
                    // Each id must name a string-array resource; if the extra is absent the id is
                    // 0, and getStringArray throws Resources.NotFoundException for an id that is
                    // not a resource.
                    final int filesResId = intent.getIntExtra (REQUEST_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra (REQUEST_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra (REQUEST_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra (REQUEST_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra (REQUEST_FILENAME);
                    // A save is done only when the caller asks for one and the filename is not
                    // empty; savePlaylist itself turns a null filename into ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals (filename))
                        && intent.getBooleanExtra (REQUEST_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel that has already arrived stops the expand before any expander is
                    // built.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, basePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        final Resources resources = getResources ();
                        if (resources != null)
                        {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while it is expanding.
                            expander =
                                new Playlist.PlaylistExpander
                                    (basePlaylist.id, basePlaylist.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray (filesResId);
                                final String[] titles = resources.getStringArray (titlesResId);
                                final String[] descriptions = resources.getStringArray (descriptionsResId);
                                final String[] trackTypes = resources.getStringArray (trackTypesResId);
                                // The base playlist's creator, info, annotation and image are
                                // copied to the expander before it expands the four resource
                                // arrays.
                                expander.creator = basePlaylist.creator;
                                expander.info = basePlaylist.info;
                                expander.annotation = basePlaylist.annotation;
                                expander.image = basePlaylist.image;
                                playlist =
                                        expander.expand (files, titles, descriptions, trackTypes)
                                        .build ();
                            }
                            else playlist = null;
                        }
                        else playlist = null;
                    }
                    else playlist = null;
                    // Cancellation is tested before the result, so a playlist built by a cancelled
                    // expander is discarded.
                    if ( (expander != null) && expander.isCancelled () )
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, basePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // The status is EXPANDED before AudioService and receivers are told, so
                        // readStatus no longer reports expanding when they react.
                        setStatus (PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist, not the base one.
                        AudioService.onPlaylistExpanded (playlist);
                        onPlaylistExpanded (playlist);
                        if (saveAfterExpanding)
                        {
                            // Uses the filename from the expand request; the status then moves to
                            // SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist (playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if ( ACTION_SAVE.equals (action) )
            {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                savePlaylist
                    (currentPlaylist, intent.getStringExtra (REQUEST_FILENAME));
            }
            // Cancel requests are handled in onStartCommand ().
            else if (ACTION_CANCEL.equals (action)) {;}

        }
    }   // onHandleIntent ()

    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from the moment the request began.
                final long now = System.currentTimeMillis ();
                loader.load (this, filename);
                // If the load was cancelled without failing, no status is set and null is
                // returned; onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled () && !loader.hasFailed ())
                {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now the result is STALE; a negative age, meaning a timestamp in the
                    // future, is also STALE.
                    long age = now - loader.timestamp;
                    if ( (maxAgeMillisecs > 0)
                            && ( (age < 0) || (age > maxAgeMillisecs) ) )
                        setStatus (PlaylistStatus.STALE);
                    else
                    {
                        // Only a fresh load builds a Playlist and passes it to AudioService;
                        // currentPlaylist is set later, in onPlaylistLoaded.
                        playlist = loader.createPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else if (loader.hasFailed ())
                    setStatus (PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // A missing file becomes NOT_FOUND, kept apart from ERROR_LOADING, which covers
                // other I/O failures.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // loadPlaylist ()

    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean playlistSaved = false;
        if ( (playlist != null) && (filename != null)
                && !"".equals (filename) )
        {
            setStatus (PlaylistStatus.SAVING);
            // A loader built from the playlist does the writing; keeping it in the field lets a
            // cancel intent reach it, while onDestroy leaves it alone when status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    playlistSaved = true;
                    setStatus (PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace ();
                }
            }
        }
        // Covers a null playlist, a null or empty filename and an IOException; the error broadcast
        // leaves out the filename when it is null.
        if (!playlistSaved)
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    } // savePlaylist ()

    private void setStatus (PlaylistStatus newStatus)
    {
        // The field serves this instance; the copy in preferences serves readStatus callers in
        // other components.
        status = newStatus;
        final SharedPreferences sharedPreferences =
                getSharedPreferences (SHAREDPREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit ();
            if (editor != null)
            {
                editor.putString (SHAREDPREF_KEY_STATUS, newStatus.name ());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit ();
            }
        }
    } // setStatus ()

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process.
     */
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status is stored; valueOf throws IllegalArgumentException if
        // the stored text names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences (SHAREDPREFS_FILE, Context.MODE_PRIVATE);
        if ( (sharedPreferences != null)
            && sharedPreferences.contains (SHAREDPREF_KEY_STATUS) )
        {
            status =
                    PlaylistStatus.valueOf
                        (sharedPreferences.getString
                            (SHAREDPREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        // These helpers read the stored status, so they still reflect the last step after the
        // service has stopped.
        final PlaylistStatus status = readStatus (contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus (contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus (contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void onPlaylistLoaded (Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only after a successful load or expand, just before the
            // broadcast goes out.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcastIntent);
        }
    } // onPlaylistLoaded ()

    private void onPlaylistExpanded (Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcastIntent);
        }
    } // onPlaylistExpanded ()

    private void broadcastError (String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the failing status must be set first; every caller
        // here calls setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name ());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast (broadcastIntent);
    } // broadcastError ()
} // Radio93373_PlaylistManager class
