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
 * Background service that loads, saves and expands the single in-memory playlist, handling one
 * command at a time on a worker thread. Results go out as local broadcasts, and the current status
 * is also kept in SharedPreferences so other components can poll it.
 */
public class Radio93376_PlaylistManager extends IntentService
{

    /**
     * Type of broadcast.
     * This service broadcasts messages of 5 different types: PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, and ERROR. They
     * can be differentiated by examining the Intent action.
     */
    public static final String BROADCAST_ERROR = getActionPrefix()
                                                 + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
                                                           + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
                                                               + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
                                                             + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
                                                          + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent actions
     */
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL_LOADING = getActionPrefix() + "action.CANCEL";

    /**
     * Intent extras
     */

    /**
     * Name of file to load/save.
     */
    public static final String EXTRA_FILENAME =
        "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
        "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    /**
     * The key name ends in PLAYLIST_ID, and the value is always the playlist's id, not a file.
     */
    public static final String EXTRA_PLAYLIST_FILE =
        "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * IDs for the string array resources to be loaded for playlist expansion.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The value must be a long. A value of 0 or less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The default maximum age for a loaded playlist is one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so the playlist outlives each service instance and stays shared across the process
     * until it is replaced.
     */
    private static Playlist mPlaylist;
    private LocalBroadcastManager m_broadcastMgr;
    /**
     * Volatile because onStartCommand reads and cancels these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader m_loader;
    private volatile Playlist.PlaylistExpander m_expander;
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private volatile boolean m_cancelled;

    /**
     * Convenience method to help other classes generate a load Intent.
     * @param ctx A Context to pass to the Intent.
     * @param filename File name.
     * @return An Intent with the action set to LOAD, the filename passed in
     * set as an extra, and the max age parameter set to 0.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(
            Radio93376_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
            ctx, Radio93376_PlaylistManager.class);
        intent.putExtra(Radio93376_PlaylistManager.EXTRA_FILENAME, filename);

        /*
         * A max age of 0 disables the age check when loading.
         */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the playlist from the specified local file.
     * If the maximum age is greater than 0 and the file is older than that
     * age, the playlist is not loaded and the status is set to STALE.
     * @param filename File from which to load.
     * @param maxAgeMs Maximum age of the playlist file in milliseconds.  If
     * <= 0, the age is not checked.
     * @return The loaded playlist, or null if the request was cancelled, the
     * file was stale, or it was not possible to load the playlist.
     */
    private Playlist loadPlaylist(String filename,
                                     long maxAgeMs)
    {
        Playlist playlist = null;
        // The loader is stored in the field rather than a local so that onStartCommand and
        // onDestroy can cancel it mid-read.
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null)
        {
            try
            {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                m_loader.load(this, filename);
                if (m_loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (m_loader.isCancelled()
                    || m_loader.hasFailed())
                    return playlist;

                /*
                 * Compute how old the current playlist is and use that to
                 * determine whether it is still fresh.
                 */
                long playlistAge = now - m_loader.timestamp;
                // The check playlistAge >= 0 means a file whose modification time is later than
                // now counts as stale whenever the age check is on.
                if (maxAgeMs <= 0
                    || (playlistAge >= 0 && playlistAge <= maxAgeMs))
                {
                    playlist = m_loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before mPlaylist is replaced and
                    // before the LOADED broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current playlist status from a private SharedPreferences
     * file.
     * @param ctx Context used to open the file.
     * @return The current status of the playlist.  Returns
     * PlaylistStatus.UNKNOWN if the file can't be opened or there is no entry
     * for the status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. The file name must match the one used in setStatus.
        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.pridetia.britishradio.Radio93376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
            && prefs.contains("STATUS"))
        {
            String statusValue = prefs.getString("STATUS",
                                                 PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Accesses the action prefix for PlaylistManager.
     * @return The prefix.
     */
    public static String getActionPrefix()
    {
        return "com.pridetia.britishradio.Radio93376.PlaylistManager.";
    }

    /**
     * Sets the playlist held in memory.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        mPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file.
     * @param playlist The playlist to save.
     * @param filename Name of the file to save the playlist.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        // This stays false on any early exit, so a null or empty playlist or filename, or a failed
        // save, all end in ERROR_SAVING plus an error broadcast.
        boolean opOK = false;
        if (playlist != null
            && filename != null
            && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save also goes through m_loader, which is why onDestroy skips cancelling the
            // loader while the status is SAVING.
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader != null)
            {
                try
                {
                    m_loader.save(this, filename);
                    opOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME,
                                       filename);
                    m_broadcastMgr.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!opOK)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null filename is passed on here and is then left out of the broadcast.
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the specified playlist status to a private SharedPreferences
     * file.
     * @param status Status to write to the file.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.m_status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.pridetia.britishradio.Radio93376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String statusValue = status.name();
                editor.putString("STATUS", statusValue);
                // commit() writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     * @param filename Name of the file currently being loaded.
     * @param playlistFile ID of the playlist in memory being expanded.
     */
    private void broadcastError(String filename,
                                String playlistFile)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries whatever status was set last, which is how receivers tell
        // which failure occurred.
        broadcast.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistFile != null)
            broadcast.putExtra(EXTRA_PLAYLIST_FILE, playlistFile);

        m_broadcastMgr.sendBroadcast(broadcast);
    }

    public Radio93376_PlaylistManager()
    {
        super("Radio93376_PlaylistManager");
    }

    /**
     * Returns the playlist currently held in memory.
     * @return The playlist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist()
    {
        return mPlaylist;
    }

    /**
     * Inspects the current playlist status to determine if it is in the
     * EXPANDING state.
     * @param ctx Context used to open the information file.
     * @return true if the current status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.EXPANDING;
    }

    /**
     * Inspects the current playlist status to determine if it is in the
     * LOADING or EXPANDING state.
     * @param ctx Context used to open the information file.
     * @return true if the current status is LOADING or EXPANDING, false
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.LOADING
               || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Inspects the current playlist status to determine if it is in the
     * SAVING or EXPANDING state.
     * @param ctx Context used to open the information file.
     * @return true if the current status is SAVING or EXPANDING, false
     * otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.SAVING
               || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The manager must exist before any command runs, because every broadcast goes through it.
        m_broadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*
         * On destroy, cancel a loader that is still active, unless a save is
         * in progress, and cancel any expander that is still active.
         */
        if (m_status != PlaylistStatus.SAVING
            && m_loader != null
            && (m_loader.isPending() || m_loader.isRunning()))
            m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled regardless of status.
        if (m_expander != null
            && (m_expander.isPending() || m_expander.isRunning()))
        {
            m_expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is recorded before validating the filename, so pollers see activity even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null
                    || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the null-playlist check, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if (m_cancelled
                        || (m_loader != null && m_loader.isCancelled())
                        || (m_expander != null && m_expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // mPlaylist is replaced only on a successful, uncancelled load. Every
                        // failure leaves the previous playlist in place.
                        mPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_FILE, playlist.id);

                        m_broadcastMgr.sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status distinguishes why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, m_status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        m_broadcastMgr.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses whatever playlist is in memory at the moment this command runs,
                // not one carried in the intent.
                savePlaylist(mPlaylist, filename);
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = mPlaylist;
                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is captured here so that error broadcasts name the base playlist.
                    String playlistId = basePlaylist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this test. With the flag
                    // set, that leads to savePlaylist reporting ERROR_SAVING.
                    boolean doSave = !"".equals(filename)
                                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                               false);

                    Playlist expandedPlaylist = null;
                    // This only catches a cancel that arrived before expansion started. A cancel
                    // during expansion is detected through m_expander below.
                    if (m_cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            m_expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                                                       basePlaylist.name);
                            if (m_expander != null)
                            {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);

                                // Metadata is copied from the base playlist, so the expanded
                                // playlist keeps its description, country, genre and language.
                                m_expander.description = basePlaylist.description;
                                m_expander.country = basePlaylist.country;
                                m_expander.genre = basePlaylist.genre;
                                m_expander.language = basePlaylist.language;
                                expandedPlaylist = m_expander.expand(files, titles,
                                                           descriptions,
                                                           trackTypes).build();
                            }
                        }
                    }

                    // Here m_expander may still hold an expander from an earlier command if this
                    // one never created a new one.
                    if (m_expander != null
                        && m_expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before mPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        /*
                         * On success, notify the client(s).
                         */
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_FILE,
                                                    expandedPlaylist.id);

                            m_broadcastMgr.sendBroadcast(expandedIntent);
                        }
                        /*
                         * On success, save if the client requested it.
                         */
                        if (doSave)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_CANCEL_LOADING.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread, while onHandleIntent may be busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        /*
         * CANCEL is handled here, before the superclass queues the Intent,
         * so that it can take effect while another command is still being
         * processed.
         */
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action))
            {
                // The flag stays set for the rest of this service instance, so later commands
                // queued in it also see a cancel.
                m_cancelled = true;
                if (m_loader != null)
                    m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (m_expander != null)
                    m_expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
