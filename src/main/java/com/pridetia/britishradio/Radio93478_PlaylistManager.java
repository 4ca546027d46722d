/*
 * Runs playlist load, expand and save requests on the IntentService worker thread one intent at a
 * time and reports each outcome as a local broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, the expand branch or savePlaylist, and each of these records progress through
 * setStatus. setStatus keeps the status in a field and in shared preferences, so the static status
 * queries can read it from any component with a Context. Expand and save work from the static
 * current playlist, so a successful load or setCurrentPlaylist has to come first. Cancel intents
 * take effect in onStartCommand, on the main thread, while queued work is still running.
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

public class Radio93478_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD   = "com.pridetia.britishradio.Radio93478.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93478.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.pridetia.britishradio.Radio93478.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93478.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME           = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID        = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, taken from the status field at the moment the
     * broadcast is built.
     */
    private static final String EXTRA_STATUS             = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID          = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME   = "com.pridetia.britishradio.Radio93478.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.pridetia.britishradio.Radio93478.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.pridetia.britishradio.Radio93478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.pridetia.britishradio.Radio93478.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93478.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance, which is destroyed once its queue
     * empties. A successful load or expand and setCurrentPlaylist set it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand; checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast from this service goes through it and stays within the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /** Public constructor. */
    public Radio93478_PlaylistManager()
    {
        super("Radio93478_PlaylistManager");
    }

    /** Create load playlist intent. */
    static Intent createLoadIntent( final Context context, final String filename )
    {
        // The zero maximum age makes loadPlaylist skip the staleness check. An intent without this
        // extra is treated by onHandleIntent as a 24 hour limit instead.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93478_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /** Load playlist from file. */
    private Playlist loadPlaylist( final String fileName, final long maxAge )
    {
        // The playlist is returned only when the loader finished without cancel or failure and its
        // data is within maxAge. Otherwise null is returned after recording STALE, ERROR_LOADING
        // or NOT_FOUND, or after leaving the status unchanged on cancel.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Return null if playlist is stale - check status if it is required to know why null was returned.
                    final long age = currentTime - loader.timestamp;
                    // A maxAge of zero or less accepts any age. Example: with maxAge 86,400,000
                    // (24 h) and a timestamp 90,000,000 ms before currentTime, age exceeds the
                    // limit, so STALE is set and null returned. A timestamp later than currentTime
                    // gives a negative age and is stale too.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled open leaves the status at LOADING and returns null; the caller then
                // checks for cancellation.
                return playlist;
            }
            catch (final FileNotFoundException fnfe)
            {
                // Don't print stack trace to console.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through an exception; every non-exception path returns inside the try.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /** Get playlist manager status. */
    static PlaylistStatus getStatus( final ContextWrapper context )
    {
        // UNKNOWN is the result until setStatus has stored something in the same preferences file.
        // PlaylistStatus.valueOf throws IllegalArgumentException for a stored name that matches no
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /** Get action prefix. */
    public static String getActionPrefix()
    {
        // The preferences name plus a dot is the leading part of every ACTION_ and BROADCAST_
        // string here, so receivers can match on it. The EXTRA_ keys use a different prefix.
        return PREFS_NAME + '.';
    }

    /** Set current playlist. */
    static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /** Save the playlist. */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast; ACTION_SAVE with no current playlist lands here.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Set playlist manager status. */
    private void setStatus( final PlaylistStatus status )
    {
        // The field feeds the status extras of broadcasts; the preference feeds the static
        // queries. commit() writes synchronously, so the value is stored before the worker thread
        // moves on.
        this.status = status;
        final SharedPreferences prefs =  getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /** Broadcast error. */
    private void broadcastError( final String filename, final String playlistId )
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so each caller sets the failure status first; every call
        // in this class does.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Get the current playlist. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /** Is playlist manager currently expanding? */
    static boolean isExpanding( final ContextWrapper context )
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Is playlist manager currently loading or expanding? */
    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Is playlist manager currently saving or expanding? */
    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // ======================================================================================================
    // Lifecycle methods

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast code depends on this assignment; onCreate runs before any onStartCommand
        // or onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a running loader (unless saving) and a running expander when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true as soon as the request is taken.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent always
            // passes 0 instead.
            final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence over any result, so a playlist that loaded just before
            // the cancel is dropped rather than broadcast as loaded.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                // Report cancellation instead of broadcasting success.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist == null)
            {
                // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, as set in loadPlaylist.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null)
            {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only on success, so a failed load keeps the
                // previous one for expand and save.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                final String playlistId   = playlist.id;
                // The four string arrays are looked up by these resource ids and passed to expand
                // in the order files, titles, descriptions, track types.
                final int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String downloadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving can still be requested,
                // and savePlaylist then records ERROR_SAVING. Example: filename "" with the flag
                // true gives false; any non-empty name with the flag true gives true.
                final boolean saveAfterExpanding = !"".equals(downloadFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The expander goes into the volatile field before expanding, so a cancel
                        // intent handled meanwhile can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            final String[] files        = res.getStringArray(filesResId);
                            final String[] titles       = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes   = res.getStringArray(trackTypesResId);

                            // The header fields are copied from the current playlist; expand adds
                            // the tracks from the arrays and build returns the expanded playlist.
                            expander.title       = playlist.title;
                            expander.author      = playlist.author;
                            expander.description = playlist.description;
                            expander.category    = playlist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expansion is reported even if
                // build returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    // Report cancellation instead of broadcasting success.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist before the broadcast and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, save and later expands work on the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Save playlist if option requested and expansion status is EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, downloadFilename);
            }
            else
            {
                // No current playlist: the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Always save current playlist.
            setStatus(PlaylistStatus.SAVING);
            // The filename is not checked here; savePlaylist rejects null or empty names.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        // Cancel loader/expander when requested.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread for each start request, so these flags change
            // while an earlier job is still running on the worker thread.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // After the service stops, onDestroy also cancels any loader or expander still pending
            // or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued for onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
