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
 * IntentService that loads, expands and saves one shared playlist, handling one intent at a time
 * on its worker thread; the last status is mirrored to shared preferences so other components can
 * poll it.
 */
public class Radio93352_PlaylistManager extends IntentService {
    // Default maximum playlist age: one day.
    private final static long maxPlaylistAgeMillisecs = (24 * 60 * 60 * 1000);

    // Shared preferences constants
    private static final String pmPrefs = "com.pridetia.britishradio.Radio93352.PlaylistManager";
    /**
     * The status is stored as the enum name, so renaming a PlaylistStatus constant makes older
     * stored values fail in valueOf.
     */
    private static final String pmStatus = "STATUS";

    // Status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader object that reads the playlist from disk and writes it back out again when it is updated.
    private volatile Playlist.PlaylistLoader loader;

    // The expander object that builds the expanded playlist from the resource arrays.
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager for sending status information to the UI
    private LocalBroadcastManager broadcastManager;

    // Flag to stop any further processing / work
    private volatile boolean cancelled;

    // The shared, currently loaded Playlist
    private static Playlist sharedPlaylist;

    // Intent action prefix
    public static String getActionPrefix() {
        // Every action and broadcast name below is built from this prefix, so changing it changes
        // every intent this service accepts or sends.
        return "com.pridetia.britishradio.Radio93352.PlaylistManager.";
    }

    // Broadcast intent actions
    private static final String bcastPlaylistLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String bcastPlaylistNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String bcastPlaylistSaved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String bcastPlaylistExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String bcastPlaylistError = getActionPrefix() + "broadcast.ERROR";

    // Broadcast intent extras
    private static final String bcastExtraPlaylist =  "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The filename broadcast extra has the same key as the incoming filename extra, so receivers
     * can read either with the same constant.
     */
    private static final String bcastExtraStatus = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    private static final String bcastExtraFilename = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

	// Intent action to expand the shared playlist
	private static final String actionExpand = getActionPrefix() + "action.EXPAND";

	// Intent action to save the shared playlist
	private static final String actionSave = getActionPrefix() + "action.SAVE";

    // Intent action to cancel loading/saving/expanding if a task is in progress.
    private static final String actionCancel = getActionPrefix() + "action.CANCEL";

	// Intent action to load a playlist.
	private static final String actionLoad = getActionPrefix() + "action.LOAD";

    // Intent extra for the playlist file name
    private static final String extraFilename =  "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    // Intent extras the playlist file resource IDs (array of internet radio streams)
    private static final String extraTrackUrlsResId =  "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

    // Intent extras the playlist item titles resource IDs
    private static final String extraTitlesResId =  "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

    // Intent extras the playlist item descriptions resource IDs
    private static final String extraDescriptionsResId =  "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Intent extras the playlist item track types resource IDs
    private static final String extraTrackTypesResId =  "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent extra for the maximum age of the playlist to load (any older means playlist is 'stale' - a new one needs generating).
    private static final String extraMaxAgeinMs =  "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extra to tell the expander to save the playlist after expanding it.
    private static final String extraSaveAfterExpanding =  "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name is only used to label the IntentService worker thread.
	 */
	public Radio93352_PlaylistManager() {
		super("Radio93352_PlaylistManager");
	}

    /**
     * Builds an intent that starts this service to load a playlist
     * without any limit on its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string is.
        Intent intent = new Intent(actionLoad, null, context, Radio93352_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        intent.putExtra(extraMaxAgeinMs, 0L);
        return intent;
    }

    // Loads a playlist from the filesystem. Returns null if it is missing, stale or could not be read.
    private Playlist loadPlaylist(String playlistName, long maxAgeMilliSecs) {
        // Stays null on cancel, load failure, stale data or exceptions; callers then tell these
        // cases apart through status and the loader's flags.
        Playlist result = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Measured from the moment the load started, so the time spent reading does
                    // not count against the playlist.
                    long ageInMilliSeconds = loadStartTime - loader.timestamp;
                    // A negative age means the saved time lies in the future, for example after a
                    // clock change, and is treated as stale. Example: with a 1 day limit, a
                    // playlist saved 25 hours ago is 90,000,000 ms old, which is over 86,400,000,
                    // so it is STALE.
                    if ((maxAgeMilliSecs > 0) && ((ageInMilliSeconds < 0) || (ageInMilliSeconds > maxAgeMilliSecs))) {
                        // Playlist has loaded OK, but it's too old!
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On a cancelled load this returns null without setting a status, so the status
                // stays at whatever the caller set, usually LOADING.
                return result;
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached through one of the catch blocks.
            setStatus(newStatus);
        }
        return result;
    }

    // Get the playlist manager status from Shared Preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(pmPrefs, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(pmStatus)) {
            String statusStr = prefs.getString(pmStatus, PlaylistStatus.UNKNOWN.name());
            // valueOf throws on an unknown name, so a stored value must always come from
            // PlaylistStatus.name().
            prefStatus = PlaylistStatus.valueOf(statusStr);
        }
        return prefStatus;
    }

	// Sets the shared playlist (used in same process)
	static void setSharedPlaylist(Playlist session) {
		// Static, so the playlist is shared only within this process and is lost when the process
		// ends.
		sharedPlaylist = session;
	}

    // Gets the shared playlist (used in same process)
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component in
     * the app without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus prefStatus = readStatus(contextWrapper);
        return prefStatus == PlaylistStatus.LOADING || prefStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus prefStatus = readStatus(contextWrapper);
        return prefStatus == PlaylistStatus.SAVING || prefStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Radio93352_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // If a worker is running, stop it
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Stores the playlist manager status in Shared Preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is written first because broadcastError reads it right after this call.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(pmPrefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(pmStatus, newStatus.name());
                // commit() writes synchronously, so polling readers see the new status before any
                // broadcast goes out.
                prefEditor.commit();
            }
        }
    }

    // Saves the playlist to the specified file
    private void savePlaylist(Playlist session, String prefsName) {
        // A null or empty name or playlist is reported as ERROR_SAVING and nothing is written.
        if (session == null || prefsName == null || "".equals(prefsName)) {
            // Programmer error - no playlist or filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(prefsName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(session);
            if (loader != null) {
                try {
                    loader.save(this, prefsName);
                    setStatus(PlaylistStatus.SAVED);

                    // Inform the UI
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(bcastPlaylistSaved);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(bcastExtraFilename, prefsName);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(prefsName, null);
                }
            }
        }
    }

    // Broadcast an error. Status must be updated before passing in.
    private void broadcastError(String prefsName, String sessionId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(bcastPlaylistError);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(bcastExtraStatus, status.name());
        if (prefsName != null) {
            bcastIntent.putExtra(bcastExtraFilename, prefsName);
        }
        if (sessionId != null) {
            bcastIntent.putExtra(bcastExtraPlaylist, sessionId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // LOADING is persisted before validation so that isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // If the extra is absent, the one day default applies; buildLoadIntent always
                // passes 0.
                final long maxAge = intent.getLongExtra(extraMaxAgeinMs, maxPlaylistAgeMillisecs);
                if (filename == null || "".equals(filename)) {
                    // Programmer error - no file name specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the playlist loads BUT it is too old we discard it.
                Playlist thePlaylist = loadPlaylist(filename, maxAge);

                // If the service or a worker was cancelled - cancel this one.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A playlist must be successfully loaded at this point.
                if (thePlaylist != null) {
                    if (thePlaylist != null) {
                        // Inform the UI that we loaded the playlist without issue!
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(bcastPlaylistLoaded);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers can call getSharedPlaylist straight away.
                        setSharedPlaylist(thePlaylist);
                        bcastIntent.putExtra(bcastExtraFilename, filename);
                        bcastIntent.putExtra(bcastExtraPlaylist, thePlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    // Inform the UI that the playlist could not be loaded
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(bcastPlaylistNotLoaded);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bcastIntent.putExtra(bcastExtraStatus, status.name());
                    bcastIntent.putExtra(bcastExtraFilename, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getSharedPlaylist();
                if (playlist != null) {
                    // The id is kept before expansion so error broadcasts can name the source
                    // playlist.
                    String prefsName = playlist.id;
                    // Read the parameters from the Intent
                    int tracksRes = intent.getIntExtra(extraTrackUrlsResId, 0);
                    int titlesRes = intent.getIntExtra(extraTitlesResId, 0);
                    int descrRes = intent.getIntExtra(extraDescriptionsResId, 0);
                    int typesRes = intent.getIntExtra(extraTrackTypesResId, 0);
                    String saveFilename = intent.getStringExtra(extraFilename);
                    // An absent filename is null, which is not equal to "", so the request to save
                    // afterwards still holds; savePlaylist then rejects the null name.
                    boolean saveAfterwards = !"".equals(saveFilename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    Playlist newPlaylist = null;

                    // If the service was cancelled, report it and don't expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // A playlist must be successfully loaded at this point.
                        Resources myResources = getResources();
                        if (myResources != null) {
                            // New task to expand it
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Fetch the arrays from resources that we need to expand the playlist
                                String[] trackUrls = myResources.getStringArray(tracksRes);
                                String[] titles = myResources.getStringArray(titlesRes);
                                String[] descriptions = myResources.getStringArray(descrRes);
                                String[] trackTypes = myResources.getStringArray(typesRes);
                                // Metadata is copied from the source playlist so the expanded one
                                // keeps the same version, timestamp, description and options.
                                expander.version = playlist.version;
                                expander.timestamp = playlist.timestamp;
                                expander.description = playlist.description;
                                expander.options = playlist.options;
                                newPlaylist = expander.expand(trackUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled, give up.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prefsName);
                        return;
                    }

                    // A playlist must be successfully expanded at this point.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, not the original one.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Inform the UI that we expanded the playlist!
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(bcastPlaylistExpanded);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // goes out.
                            setSharedPlaylist(newPlaylist);
                            bcastIntent.putExtra(bcastExtraPlaylist, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // Auto save after expanding?
                        if (saveAfterwards) {
                            // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, saveFilename);
                        }

                    } else {
                        // Report the error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prefsName);
                    }

                } else {
                    // Report the error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(extraFilename));
            } else if (actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a cancel placed in the queue would only run after the work it is meant to
        // stop.
        if (intent != null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
