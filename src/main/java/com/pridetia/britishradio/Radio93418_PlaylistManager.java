/*
 * Runs playlist jobs on a background IntentService: LOAD reads a saved playlist file and keeps it
 * only if it is fresh, EXPAND builds a fuller playlist from four string-array resources using the
 * current playlist's id, name and URLs, and SAVE writes the current playlist to a file. Intents
 * are handled one at a time on the worker thread in onHandleIntent. CANCEL is caught earlier, in
 * onStartCommand on the main thread, where it flags the volatile loader and expander that the
 * worker is using. The static currentPlaylist links the jobs: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so those two need an earlier LOAD or setCurrentPlaylist. Outcomes go
 * out as local broadcasts, and status changes made through setStatus are also written to shared
 * preferences so the static getters can read them from other components.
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

public class Radio93418_PlaylistManager extends IntentService
{

    /**
     * Obtained in onCreate and used for every broadcast here, so those broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist while
     * onStartCommand and onDestroy read it on the main thread to cancel it; it keeps the last
     * loader even after that loader's job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND and never cleared here, so a cancelled expander from an earlier EXPAND still
     * makes a later LOAD on the same instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled, while SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; its name becomes the STATUS extra of the error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio93418_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio93418_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL can stop a job the
        // worker is still running; the intent is still handed to super afterwards and later
        // reaches onHandleIntent, where CANCEL does nothing.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( "com.pridetia.britishradio.Radio93418.PlaylistManager.action.CANCEL".equals(action) )
            {
                cancelled = true;
                if ( loader != null )
                {
                    // Marking the loader CANCELLED lets loadPlaylist and onHandleIntent see
                    // isCancelled() once the load call returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                // Requests shutdown; onDestroy then cancels any expander that is still running or
                // pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since the worker and the helpers use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Skipped while the status is SAVING, so a save started by SAVE, or by EXPAND with saving
        // turned on, is not marked cancelled; a loader that is still loading is marked cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( "com.pridetia.britishradio.Radio93418.PlaylistManager.action.LOAD".equals(action) )
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default 24 hours
                Playlist playlist = null;
                // A null or empty filename ends the job with ERROR_LOADING before any loader is
                // made; the ERROR broadcast includes the filename only when it is non-null.
                if ( filename != null && !"".equals(filename) )
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, so a playlist that was read successfully is
                // still dropped, and currentPlaylist is left unchanged, when a CANCEL arrived
                // meanwhile.
                if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pridetia.britishradio.Radio93418.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new playlist; the status stays FRESH
                        // from loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Playlist wasn't loaded:  broadcast a failure
                    final Intent broadcastIntent = new Intent();
                    // The STATUS extra carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file from a
                    // missing one.
                    broadcastIntent.setAction("com.pridetia.britishradio.Radio93418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ( "com.pridetia.britishradio.Radio93418.PlaylistManager.action.EXPAND".equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist from another thread cannot
                // change the base partway through the expansion.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // Declared outside the branch so the failure broadcasts below can include the base
                // id.
                String basePlaylistId = null;

                if ( basePlaylist != null )
                {
                    basePlaylistId = basePlaylist.id;
                    // Get the resource ids of the arrays the playlist is expanded from.
                    final int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding;
                    // Only an empty filename forces saving off; a null filename with
                    // SAVE_AFTER_EXPANDING set reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    if ( "".equals(filename) )
                    {
                        saveAfterExpanding = false;
                    }
                    else
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a CANCEL received earlier skips
                    // the expansion entirely.
                    if ( cancelled )
                    {
                        // cancelled, broadcast a failure
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else
                    {
                        if ( basePlaylist != null )
                        {
                            final Resources res = getResources();
                            if ( res != null )
                            {
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                if ( expander != null )
                                {
                                    // getStringArray throws Resources.NotFoundException for an id
                                    // that has no array, including the default 0, and nothing here
                                    // catches it, so callers must supply all four resource extras.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // These fields carry the base playlist's base URL, images URL,
                                    // file extension and logo URL into the expanded playlist.
                                    expander.baseUrl = basePlaylist.baseUrl;
                                    expander.imagesUrl = basePlaylist.imagesUrl;
                                    expander.fileExtension = basePlaylist.fileExtension;
                                    expander.logoUrl = basePlaylist.logoUrl;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked again after expand returns, because onStartCommand or onDestroy may
                    // have called expander.cancel() during the expansion; in that case the built
                    // playlist is discarded.
                    if ( expander != null && expander.isCancelled() )
                    {
                        // cancelled, broadcast a failure
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }

                    if ( expandedPlaylist != null )
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before currentPlaylist is
                        // replaced and before the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if ( expandedPlaylist != null )
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pridetia.britishradio.Radio93418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
                        // broadcast, SAVED or ERROR, follows.
                        if ( saveAfterExpanding )
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    // With no current playlist, ERROR_EXPANDING is broadcast with neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ( "com.pridetia.britishradio.Radio93418.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist, or a null
                // or empty filename, gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            }
            else if ( "com.pridetia.britishradio.Radio93418.PlaylistManager.action.CANCEL".equals(action) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist to the file through a new loader. On success it sets SAVED, sends the
     * SAVED broadcast and returns early. Invalid arguments or an IOException fall through to
     * ERROR_SAVING and an ERROR broadcast naming the file.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null && filename != null && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, replacing any earlier loader, so a CANCEL or onDestroy
            // can reach the saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader == null )
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pridetia.britishradio.Radio93418.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file was read, the loader neither failed nor was cancelled,
     * and the data is fresh; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // Taken before the load, so the age is measured from the moment loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // compute age; a file older than maxAge is stale.
                    final long age = now - loader.timestamp;
                    final long maxAge = maxAgeMilliSecs;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age of 90,000,000 exceeds maxAge and the file is STALE. A timestamp
                    // after now gives a negative age, which is also STALE. A maxAge of 0 or below
                    // skips the test.
                    if ( maxAge > 0 && (age < 0 || age > maxAge) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this path builds the playlist and notifies AudioService, before
                        // onHandleIntent decides whether to publish it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else
                {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch ( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus( PlaylistStatus status )
    {
        // Kept in the volatile field for this instance, and written with commit(), which saves
        // synchronously, so getStatus in another component reads the new value once this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93418.PlaylistManager", MODE_PRIVATE);
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the ERROR action with the current status name; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError( String filename, String basePlaylistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.Radio93418.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null )
        {
            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if ( basePlaylistId != null )
        {
            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared start of the action and broadcast names; the extra keys use a different
     * prefix, one without Radio93418.
     */
    public static String getPrefix()
    {
        return "com.pridetia.britishradio.Radio93418.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        final Intent result = new Intent("com.pridetia.britishradio.Radio93418.PlaylistManager.action.LOAD", null, context, Radio93418_PlaylistManager.class);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus( ContextWrapper context )
    {
        // Stays UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93418.PlaylistManager", MODE_PRIVATE);
        if ( prefs != null && prefs.contains("STATUS") )
        {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus(context);
        // True during EXPANDING as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isSaving( ContextWrapper context )
    {
        final PlaylistStatus status = getStatus(context);
        // True for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
    }

}
