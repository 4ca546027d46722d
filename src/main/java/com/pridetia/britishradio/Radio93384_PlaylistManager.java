/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a saved Playlist
 * through Playlist.PlaylistLoader and rejects it when it is older than the requested age. An
 * expand intent builds a fuller Playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save intent writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * status checks work from any ContextWrapper, and results go out as local broadcasts. The static
 * currentPlaylist links the steps, so expand and save need it set first by a load, an expand or
 * setCurrentPlaylist.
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
 * As an IntentService it handles intents one at a time, in arrival order, on a worker thread,
 * while onStartCommand and onDestroy run on the main thread; the cancel flag, status, loader and
 * expander are volatile because both threads touch them.
 */
public class Radio93384_PlaylistManager extends IntentService {


    // intent actions
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93384.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // local broadcast event intent actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extra names
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of 0 or below turns the staleness check off, and an intent without
     * it falls back to MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold resource ids of string arrays that are passed together to the
     * expander; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string; a null filename still passes this test
     * and then ends in ERROR_SAVING inside savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell
     * failures apart.
     */
    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * This class writes only PREF_STATUS here, so the last status outlives the service instance
     * and can be read without a running service.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93384.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // default max age of a saved Playlist before it counts as stale
    private static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;//24 hours


    /**
     * Set by a cancel intent and never cleared, so every later load or expand in the same instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Instance copy of the stored status; broadcasts read it for EXTRA_STATUS, and onDestroy reads
     * it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and is shared with callers of setCurrentPlaylist
     * and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by both loadPlaylist and savePlaylist; the main thread may mark it cancelled while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Puts a max age of 0, so a load started with this intent accepts a saved playlist of any age.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93384_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }



    /**
     * Reads the stored copy rather than the instance field, so it works with no running service; a
     * missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * IntentService uses the name for its worker thread.
     */
    public Radio93384_PlaylistManager()
    {
        super("Radio93384_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up here because onHandleIntent and the helpers send every result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Saving reuses the loader field, so during SAVING the loader is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the 24-hour default, while buildLoadIntent
                // always puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);//default is 24 hours

                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel discards even a playlist
                    // that was built, although FRESH may already be stored and AudioService
                    // already told; an expander cancelled earlier in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastEvent = new Intent();
                            broadcastEvent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastEvent.putExtra(EXTRA_FILENAME, filename);
                            broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastEvent);
                        }
                    }
                    else
                    {
                        // The status here is normally STALE, NOT_FOUND or ERROR_LOADING as left by
                        // loadPlaylist, and the broadcast carries it.
                        final Intent broadcastEvent = new Intent();
                        broadcastEvent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastEvent.putExtra(EXTRA_STATUS, status.name());
                        broadcastEvent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastEvent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Taken once, so a later setCurrentPlaylist call cannot change the base partway
                // through the expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;

                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    playlistId = loadedPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Returning here skips the expander, and the intent ends with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else
                    if (loadedPlaylist != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // Seeded with the id and name; the descriptive fields are copied below
                            // so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand wins over any result the expander built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // tell AudioService that this Playlist has been expanded
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                final Intent broadcastEvent = new Intent();
                                broadcastEvent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastEvent);
                            }

                            // Runs on this same thread, so after EXPANDED is broadcast the status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfter)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current, which may be a loaded or an expanded playlist; a null
                // one ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so a cancel reaches a running
            // job at once; super still queues the intent, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the saved
     * timestamp is within maxAge; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        PlaylistStatus resultStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
                try
                {
                    // Taken before loading, so the time spent reading the file does not count
                    // toward the age.
                    final long now = System.currentTimeMillis();
                    loader.load(this, filename);

                    if (!loader.isCancelled() && !loader.hasFailed())
                    {
                        // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
                        // is 90,000,000, which is over the limit, so the result is STALE; a
                        // timestamp after now gives a negative age and is also STALE.
                        final long loadAgeMilliSecs = now - loader.timestamp;

                        if (maxAge > 0 && (loadAgeMilliSecs < 0 || loadAgeMilliSecs > maxAge))
                            resultStatus = PlaylistStatus.STALE;
                        else
                        {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the load before onHandleIntent sends the
                            // LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else if (!loader.isCancelled() && loader.hasFailed())
                        resultStatus = PlaylistStatus.ERROR_LOADING;
                } catch (final FileNotFoundException fe)
                {
                    // FileNotFoundException is a subclass of IOException, so it must be caught
                    // first for NOT_FOUND to be reported.
                    resultStatus = PlaylistStatus.NOT_FOUND;
                } catch (final IOException e)
                {
                    e.printStackTrace();
                    resultStatus = PlaylistStatus.ERROR_LOADING;
                }
            // Stays null on success or when the loader reports cancellation, leaving
            // LOADING or FRESH in place.
            if (resultStatus != null)
                setStatus(resultStatus);
        }
        return playlist;
    }


    /**
     * Wraps the playlist in a new loader that replaces the loader field and writes it out; a null
     * playlist or a null or empty filename gives ERROR_SAVING without touching the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

                        try
                        {
                            if (loader == null)
                                return;

                            loader.save(this, filename);

                            // Reached only when save did not throw.
                            setStatus(PlaylistStatus.SAVED);

                            final Intent broadcastEvent = new Intent();
                            broadcastEvent.setAction(ACTION_PLAYLIST_SAVED);
                            broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastEvent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastEvent);
                        } catch (final IOException e)
                        {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_SAVING);
                            broadcastError(filename, null);
                        }
        }
    }

    /**
     * Sets the field first and then the stored copy; commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus thisStatus) {
        status = thisStatus;

        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, thisStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every caller calls setStatus just before this, so EXTRA_STATUS names the failure or
     * cancellation that caused it.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastEvent = new Intent();
        broadcastEvent.setAction(ACTION_ERROR);
        broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastEvent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastEvent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastEvent);
    }

}
