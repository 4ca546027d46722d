/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is a shared prefix plus a suffix.
 * Each step records a status through setStatus, which also persists it to private shared
 * preferences, so the static helpers such as readStatus can query progress from other components
 * without binding. The current playlist lives in a static field: LOAD fills it from a file, EXPAND
 * rebuilds it from four resource string arrays and can then save it, and SAVE writes it out.
 * CANCEL is caught early in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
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

public class Radio93435_PlaylistManager
        extends IntentService {
    /**
     * Set in onCreate, and every broadcast goes through it, so results are delivered only inside
     * this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onDestroy and
     * broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the request in progress are kept in fields so that onStartCommand
     * and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so later LOAD or EXPAND
     * requests handled by this instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Global for sharing current playlist.
     */
    private static Playlist currentPlaylist;

    public Radio93435_PlaylistManager() {
        super(Radio93435_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getLoadActionSuffix(),
                null, context, Radio93435_PlaylistManager.class);
        intent.putExtra(Radio93435_PlaylistManager.getFilenameExtra(), filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
        // maxAge > 0.
        intent.putExtra(Radio93435_PlaylistManager.getMaxAgeExtra(), 0L);
        return (intent);
    }

    /**
     * Get the status of the playlist manager service, as last saved in the shared preferences.
     *
     * @return The manager's status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores newStatus.name(), so valueOf maps the stored string back to the
            // same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (result);
    }

    /**
     * True while the persisted status is LOADING or EXPANDING, so this reflects the last setStatus
     * call even when asked from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return (result);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Same check as isLoadingOrExpanding, but for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return (result);
    }

    /**
     * The static playlist is shared between the worker thread and callers, with no locking.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a built playlist only when the load is neither cancelled nor failed and the file's
     * timestamp falls within maxAge. Otherwise it returns null and sets STALE, ERROR_LOADING or
     * NOT_FOUND. If the load is cancelled, the status stays LOADING and the caller detects the
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null) {
            PlaylistStatus failStatus = null;
            try {
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = currentTime - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age, which also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    failStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (failStatus != null) {
                setStatus(failStatus);
            }
        }
        return (result);
    }

    /**
     * Writes plist through a loader that wraps it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends an error broadcast carrying the filename, which may
     * be null.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy skips cancelling the loader while
            // the file is being written.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(plist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getPlaylistSavedSuffix());
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio93435_PlaylistManager.getFilenameExtra(), filename);
                localBroadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below, which every failure falls through to.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every action and broadcast action is this prefix plus a suffix, e.g. the prefix +
     * "broadcast.PLAYLIST_LOADED". Extras use getExtraPrefix instead, which does not contain
     * "Radio93435".
     */
    public static String getActionPrefix() {
        return ("com.pridetia.britishradio.Radio93435.PlaylistManager.");
    }

    private static String getExtraPrefix() {
        return ("com.pridetia.britishradio.PlaylistManager.extra.");
    }

    private static String getLoadActionSuffix() {
        return ("action.LOAD");
    }

    private static String getExpandActionSuffix() {
        return ("action.EXPAND");
    }

    private static String getSaveActionSuffix() {
        return ("action.SAVE");
    }

    private static String getCancelActionSuffix() {
        return ("action.CANCEL");
    }

    /**
     * All broadcast suffixes start with this, so they can be told apart from request actions such
     * as "action.LOAD".
     */
    private static String getBroadcastSuffix() {
        return ("broadcast.");
    }

    private static String getPlaylistLoadedSuffix() {
        return (getBroadcastSuffix() + "PLAYLIST_LOADED");
    }

    private static String getPlaylistNotLoadedSuffix() {
        return (getBroadcastSuffix() + "PLAYLIST_NOT_LOADED");
    }

    private static String getPlaylistExpandedSuffix() {
        return (getBroadcastSuffix() + "PLAYLIST_EXPANDED");
    }

    private static String getPlaylistSavedSuffix() {
        return (getBroadcastSuffix() + "PLAYLIST_SAVED");
    }

    private static String getErrorActionSuffix() {
        return (getBroadcastSuffix() + "ERROR");
    }

    private static String getMaxAgeExtra() {
        return (getExtraPrefix() + "MAX_AGE_MILLISECS");
    }

    private static String getStatusExtra() {
        return (getExtraPrefix() + "STATUS");
    }

    private static String getFilenameExtra() {
        return (getExtraPrefix() + "FILENAME");
    }

    private static String getPlaylistIdExtra() {
        return (getExtraPrefix() + "PLAYLIST_ID");
    }

    private static String getSaveAfterExpandingExtra() {
        return (getExtraPrefix() + "SAVE_AFTER_EXPANDING");
    }

    private static String getFilesResIdExtra() {
        return (getExtraPrefix() + "FILES_RES_ID");
    }

    private static String getTitlesResIdExtra() {
        return (getExtraPrefix() + "TITLES_RES_ID");
    }

    private static String getDescriptionsResIdExtra() {
        return (getExtraPrefix() + "DESCRIPTIONS_RES_ID");
    }

    private static String getTrackTypesResIdExtra() {
        return (getExtraPrefix() + "TRACK_TYPES_RES_ID");
    }

    /**
     * Persists with commit(), which writes synchronously, so readStatus in another component sees
     * the new value once this returns. Callers on the worker thread block for the write.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getErrorActionSuffix());
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Radio93435_PlaylistManager.getStatusExtra(), status.name());
        if (filename != null) {
            i.putExtra(Radio93435_PlaylistManager.getFilenameExtra(), filename);
        }
        if (playlistId != null) {
            i.putExtra(Radio93435_PlaylistManager.getPlaylistIdExtra(), playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every path in onHandleIntent broadcasts through this, and onCreate runs before any
        // intent is delivered.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, which lets the write finish. An
        // expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getLoadActionSuffix()).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio93435_PlaylistManager.getFilenameExtra());
                // The default max age of 86400000 ms is 24 hours. createLoadIntent passes 0 to
                // skip the age check.
                long maxAge = intent.getLongExtra(Radio93435_PlaylistManager.getMaxAgeExtra(), 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist plist = loadPlaylist(filename, maxAge);
                    // Checked only after loadPlaylist returns. Any cancel flag, including one left
                    // by an earlier expander, reports CANCELLED_LOADING, and the loaded playlist
                    // is not made current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (plist != null) {
                        if (plist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getPlaylistLoadedSuffix());
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = plist;
                            broadcast.putExtra(Radio93435_PlaylistManager.getFilenameExtra(), filename);
                            broadcast.putExtra(Radio93435_PlaylistManager.getPlaylistIdExtra(), plist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // Reached when loading gave no playlist (stale, not found or load error); the
                    // status extra tells receivers which.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getPlaylistNotLoadedSuffix());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Radio93435_PlaylistManager.getStatusExtra(), status.name());
                    broadcast.putExtra(Radio93435_PlaylistManager.getFilenameExtra(), filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // Reached for a missing or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ((Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getExpandActionSuffix()).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // EXPAND works on whatever playlist is current. If there is none, it goes straight
                // to ERROR_EXPANDING with no id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Callers must supply all four array ids, because each is passed to
                    // getStringArray and a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(Radio93435_PlaylistManager.getFilesResIdExtra(), 0);
                    int titlesResId = intent.getIntExtra(Radio93435_PlaylistManager.getTitlesResIdExtra(), 0);
                    int descriptionsResId = intent.getIntExtra(Radio93435_PlaylistManager.getDescriptionsResIdExtra(), 0);
                    int trackTypesResId = intent.getIntExtra(Radio93435_PlaylistManager.getTrackTypesResIdExtra(), 0);
                    String saveFilename = intent.getStringExtra(Radio93435_PlaylistManager.getFilenameExtra());
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    boolean save = (!"".equals(saveFilename) && intent.getBooleanExtra(Radio93435_PlaylistManager.getSaveAfterExpandingExtra(), false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is constructed from only the id and name, so the
                                // rest of the metadata is copied across here.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.country = oldPlaylist.country;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation is checked first, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getPlaylistExpandedSuffix());
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(Radio93435_PlaylistManager.getPlaylistIdExtra(), newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, saveFilename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getSaveActionSuffix()).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist is handled by savePlaylist, which reports ERROR_SAVING.
                Playlist plist = currentPlaylist;
                String filename = intent.getStringExtra(Radio93435_PlaylistManager.getFilenameExtra());
                savePlaylist(plist, filename);
            } else if ((Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getCancelActionSuffix()).equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (Radio93435_PlaylistManager.getActionPrefix() + Radio93435_PlaylistManager.getCancelActionSuffix()).equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }
}
