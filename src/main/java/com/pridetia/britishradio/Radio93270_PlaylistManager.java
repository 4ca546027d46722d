/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step stores a PlaylistStatus twice: in a
 * volatile field and in a private preferences file. That lets activities and other services poll
 * it through readStatus and the is... helpers without binding. A successful load or expansion
 * replaces the static currentPlaylist, which a later save writes out and an expansion takes as its
 * input. Cancel requests are caught in onStartCommand on the main thread, ahead of the queue, and
 * flag the running loader or expander.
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

/*
 * Loads a playlist.
 */
public class Radio93270_PlaylistManager extends IntentService {
    /**
     * Set per request on the worker thread and read from onStartCommand and onDestroy on the main
     * thread, hence volatile; it holds whichever loader ran last, for either a load or a save.
     */
    private volatile Playlist.PlaylistLoader     loader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander   expander;
    /**
     * Set only by a cancel request and never cleared, so once true every later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean            cancelled;
    private LocalBroadcastManager       broadcastManager;
    /**
     * Static, so it outlives each service instance; it is replaced on a successful load or
     * expansion and through setCurrentPlaylist, and is the playlist that ACTION_SAVE writes and
     * ACTION_EXPAND starts from.
     */
    private static Playlist             currentPlaylist;

    // Action names
    private static final String ACTION_LOAD
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.action.SAVE";

    // Broadcast names
    private static final String BROADCAST_PLAYLIST_LOADED
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR
        = "com.pridetia.britishradio.Radio93270.PlaylistManager.broadcast.ERROR";

    // Intent extra names
    public  static final String EXTRA_STATUS
        = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_FILENAME
        = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check off; when the extra is absent onHandleIntent uses
     * 86400000 ms, which is 24 hours.
     */
    public  static final String EXTRA_MAX_AGE
        = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID
        = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_PLAYLIST_ID
        = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    // Intent categories
    private static final String INTENT_CATEGORY
        = Intent.CATEGORY_DEFAULT;

    // Constant for shared prefs
    private static final String  PREFERENCE_FILE
        = "com.pridetia.britishradio.Radio93270.PlaylistManager";

    // Preference names
    public  static final String PREF_PLAYLIST_MANAGER_STATUS
        = "STATUS";

    /**
     * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Radio93270_PlaylistManager() {
        super("Radio93270_PlaylistManager");
    }

    /**
     * Returns an intent to load a playlist
     */
    static Intent createLoadIntent(
        Context context, String filename
    ) {
        // Targets this service class explicitly, so startService delivers it here without intent
        // resolution.
        Intent intent;

            intent = new Intent(
                ACTION_LOAD, null, context, Radio93270_PlaylistManager.class
           );
            intent.putExtra(
                Radio93270_PlaylistManager.EXTRA_FILENAME
               , filename
           );
            // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
            // accepted.
            intent.putExtra(
                Radio93270_PlaylistManager.EXTRA_MAX_AGE
               , 0l
           );

        return intent;
    } // end of createLoadIntent()

    /**
     * Loads the playlist.
     */
    private Playlist loadPlaylist(
         String filename
        ,long   maxAge
    ) {
        // Stays null on every failure path; the caller tells cancellation apart through the loader
        // and the cancelled flag, and reads the failure cause from status.
        Playlist playlist = null;

            loader = new Playlist.PlaylistLoader();
            if (loader == null)
                return playlist;

            try {
                /*
                  try to load the playlist
                 */
                long atTimeMilliseconds = System.currentTimeMillis();

                // Reads the file synchronously on the worker thread; afterwards the loader's state
                // tells whether it failed or was cancelled from the main thread while it ran.
                loader.load(this, filename);

                /*
                  return now if the loader has been cancelled or an error has
                  occurred.
                 */
                if (loader.isCancelled()
                   || loader.hasFailed()) {
                    // A cancelled load leaves the status at LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                /*
                  can the file be used?
                 */
                long age = atTimeMilliseconds - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before the start time,
                // age exceeds maxAge and the file is STALE; a timestamp later than the start gives
                // a negative age and is also STALE.
                if (0 < maxAge
                   && (0 > age
                    || age > maxAge)) {
                    /*
                      the file has failed the age check
                     */
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                /*
                  create the playlist objects
                 */
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hands the new playlist to AudioService before onHandleIntent stores it as
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            /*
             handle exceptions
             */
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so the not-loaded broadcast lets receivers
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    } // end of loadPlaylist()

    /*
     * Gives the activity and service access to the playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before any request has
        // run.
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        String            statusString;

            preferences =
                contextWrapper.getSharedPreferences(
                    PREFERENCE_FILE, Context.MODE_PRIVATE
                );
            if (null != preferences
               && preferences.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
                statusString =
                    preferences.getString(
                         PREF_PLAYLIST_MANAGER_STATUS
                        ,PlaylistStatus.UNKNOWN.name()
                    );
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // constant, so this preference must only be written through setStatus.
                status = PlaylistStatus.valueOf(statusString);
            }

        return status;
    } // end of readStatus()

    /*
     * Provides the name prefix used by the playlist manager.
     */
    public static String getActionPrefix() {
        // Matches the start of the action and broadcast names above, so a receiver can test a name
        // against it; the extra names use a different prefix without Radio93270.
        return "com.pridetia.britishradio.Radio93270.PlaylistManager.";
    } // end of getActionPrefix()

    /**
     * Lets other components replace the playlist that the next save or expand request will use.
     */
    static void setCurrentPlaylist( Playlist playlist) {
        currentPlaylist = playlist;
    } // end of setCurrentPlaylist()

    /*
     * Save the playlist.
     */
    private void savePlaylist( Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, before any file is touched.
        if (null == playlist
           || null == filename
           || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        /*
          set status
         */
        setStatus(PlaylistStatus.SAVING);

        /*
          instantiate the loader
         */
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader)
            return;

        try {
            // SAVING was stored just above, which keeps onDestroy from marking this loader
            // cancelled while it writes.
            loader.save(this, filename);

            /*
              success! Set status and broadcast the result
             */
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent =
                new Intent(
                    BROADCAST_PLAYLIST_SAVED
                );
            broadcastIntent.addCategory(INTENT_CATEGORY);
            broadcastIntent.putExtra(
                EXTRA_FILENAME
               ,filename
            );
            // Sent only after a successful write; both failure paths send BROADCAST_ERROR instead.
            broadcastManager.sendBroadcast(broadcastIntent);

        /*
          handle exceptions
         */
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // end of savePlaylist()

    /*
     * Sets the status.
     */
    private void setStatus( PlaylistStatus status) {
        SharedPreferences preferences;

            /*
              keep the status in memory then store it in preferences so it can
              be accessed by other components.
             */
            this.status = status;

            preferences =
                getSharedPreferences(
                    PREFERENCE_FILE, Context.MODE_PRIVATE
                );
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putString(
                         PREF_PLAYLIST_MANAGER_STATUS
                        ,status.name()
                    );
                    // commit writes synchronously, so a readStatus call from another component
                    // sees the new value as soon as this returns.
                    editor.commit();
                }
            }

        return;
    } // end of setStatus()

    /*
     * Broadcasts an error result
     */
    private void broadcastError(String filename, String playlistId) {
        // The extras carry the current status name and, when non-null, the filename and playlist
        // id; receivers tell the kind of failure from the status extra.
        Intent broadcastIntent =
            new Intent(
                BROADCAST_ERROR
            );
        broadcastIntent.addCategory(INTENT_CATEGORY);
        broadcastIntent.putExtra(
            EXTRA_STATUS
          , status.name()
        );
        if (null != filename)
            broadcastIntent.putExtra(
                EXTRA_FILENAME
              , filename
            );
        if (null != playlistId)
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID
              , playlistId
            );
        broadcastManager.sendBroadcast(broadcastIntent);
    } // end of broadcastError()

    /**
     * Provides access to the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // end of getCurrentPlaylist()

    /*
     * Is the playlist being expanded?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    } // end of isExpanding()

    /*
     * Is the playlist being loaded or expanded?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // These checks read the last committed status, which persists in preferences beyond the
        // life of the service instance.
        return(PlaylistStatus.LOADING == status
              || PlaylistStatus.EXPANDING == status);
    } // end of isLoadingOrExpanding()

    /*
     * Is the playlist being saved or expanded?
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return(PlaylistStatus.SAVING == status
              || PlaylistStatus.EXPANDING == status);
    } // end of isSavingOrExpanding()

    /**
     * Creates the service and broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /*
          Instantiate the local broadcast manager
         */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end of onCreate()

    /**
     * Destroys the service
     */
    @Override
    public void onDestroy() {
        /*
          Cancel the loader
         */
        if (PlaylistStatus.SAVING != status // not interruptible when saving
           && null != loader
           && (loader.isPending()
            || loader.isRunning())) {
            // Marks the loader cancelled by setting its state directly, the same way
            // onStartCommand does.
            loader.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        /*
          Cancel the expander
         */
        if (null != expander
           && (expander.isPending()
            || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    } // end of onDestroy()

    /**
     * Called when the service receives an intent. This method is called on the
     * worker thread. After onHandlerIntent, if no additional intents are in
     * the queue, onDestroy is called.
     *
     * @param intent the value passed to {@link
     * android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            // Runs on the single worker thread, so requests are handled strictly one after another
            // in the order they were started.
            final String action = intent.getAction();
            /*
              Loading a playlist?
             */
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here and skip the age check; only an
                // intent without the extra gets the 24-hour limit.
                final long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE
                       ,86400000l
                    );

                /*
                  if a filename hasn't been provided, return now
                 */
                if (null == filename
                   || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                /*
                  try to load the playlist
                 */
                Playlist playlist =
                    loadPlaylist(filename, maxAge);

                /*
                  return now if the loader or expander has been cancelled.
                 */
                if (cancelled
                   || (null != loader
                    && loader.isCancelled())
                   || (null != expander
                    && expander.isCancelled())) {
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fully is dropped and not made current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                /*
                  return now if an error occurred
                 */
                if (null == playlist) {
                    // The status extra holds the cause set by loadPlaylist, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    Intent broadcastIntent =
                        new Intent(
                            BROADCAST_PLAYLIST_NOT_LOADED
                        );
                    broadcastIntent.addCategory(INTENT_CATEGORY);
                    broadcastIntent.putExtra(
                        EXTRA_STATUS
                      , status.name()
                    );
                    broadcastIntent.putExtra(
                        EXTRA_FILENAME
                      , filename
                    );
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if (null != playlist) {
                    /*
                      broadcast the result
                     */
                    Intent broadcastIntent =
                        new Intent(
                            BROADCAST_PLAYLIST_LOADED
                        );
                    broadcastIntent.addCategory(INTENT_CATEGORY);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                        EXTRA_FILENAME
                      , filename
                    );
                    broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID
                      , playlist.id
                    );
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            /*
              Saving a playlist?
             */
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSavingOrExpanding is true from the
                // moment the request starts.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this moment, so a save queued after a load
                // writes that load's result.
                savePlaylist(currentPlaylist, filename);

            /*
              Expanding a playlist?
             */
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // currentPlaylist is read once into a local so a setCurrentPlaylist call from
                // another thread cannot change the source mid-expansion.
                Playlist                playlist =
                         null
                    ,currentPlaylistAtStart = currentPlaylist;

                // Expansion needs a current playlist; without one it fails with ERROR_EXPANDING
                // and an error broadcast that has no filename or id.
                if (null == currentPlaylistAtStart) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);

                    return;
                }

                /*
                  extract passed parameters
                 */
                final String playlistId   = currentPlaylistAtStart.id;
                // A missing extra leaves an id at 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that names no array, so all four extras
                // must be supplied.
                final int     filesResId
                    =intent.getIntExtra(
                         EXTRA_FILES_RES_ID
                        ,0
                     )
                    ,titlesResId
                    =intent.getIntExtra(
                         EXTRA_TITLES_RES_ID
                        ,0
                     )
                    ,descriptionsResId
                    =intent.getIntExtra(
                         EXTRA_DESCRIPTIONS_RES_ID
                        ,0
                     )
                    ,trackTypesResId
                    =intent.getIntExtra(
                         EXTRA_TRACK_TYPES_RES_ID
                        ,0
                     );
                // saveAfterExpanding is "Y" only when the save flag is true and the filename is
                // not empty; a null filename still reads the flag, and the later save then fails
                // with ERROR_SAVING.
                final String filename
                    = intent.getStringExtra(EXTRA_FILENAME)
                    ,saveAfterExpanding
                    ="".equals(filename)?""
                        :intent.getBooleanExtra(
                             EXTRA_SAVE_AFTER_EXPANDING
                            ,false
                         )?"Y":"";

                // Catches a cancel that arrived before this request started; a cancel during
                // expansion is seen through the expander afterwards.
                if (cancelled) {
                    /*
                      the task has been cancelled
                     */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, currentPlaylistAtStart.id);

                    return;
                } else if (null != currentPlaylistAtStart) {
                    /*
                      instantiate the expander to expand the playlist
                     */
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expanded playlist keeps the source's id and name, and its title,
                        // category, description and source are copied below.
                        expander =
                            new Playlist.PlaylistExpander(
                                currentPlaylistAtStart.id
                               ,currentPlaylistAtStart.name
                            );
                        if (null != expander) {
                            final String files[] =
                                resources.getStringArray(filesResId);
                            final String titles[] =
                                resources.getStringArray(titlesResId);
                            final String descriptions[] =
                                resources.getStringArray(descriptionsResId);
                            final String trackTypes[] =
                                resources.getStringArray(trackTypesResId);
                            expander.title =
                                currentPlaylistAtStart.title;
                            expander.category =
                                currentPlaylistAtStart.category;
                            expander.description =
                                currentPlaylistAtStart.description;
                            expander.source =
                                currentPlaylistAtStart.source;

                            // Runs synchronously on the worker thread; a cancel from
                            // onStartCommand or onDestroy goes through expander.cancel and is
                            // checked just after.
                            playlist =
                                expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                /*
                  return now if the expander has been cancelled.
                 */
                if (null != expander
                   && expander.isCancelled()) {
                    // Cancellation wins over a built playlist, so a cancelled expansion never
                    // replaces currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (null != playlist){

                    // EXPANDED is stored before the optional save, which then moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, which replaces
                    // currentPlaylist just below.
                    AudioService.onPlaylistExpanded(playlist);
                    /*
                      Broadcast the result
                     */
                    if (null != playlist) {
                        Intent broadcastIntent =
                            new Intent(
                                BROADCAST_PLAYLIST_EXPANDED
                            );
                        broadcastIntent.addCategory(INTENT_CATEGORY);
                        // From here the expanded playlist is current, so any later save or expand
                        // request works on it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID
                          , playlist.id
                        );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    /*
                      Save the playlist?
                     */
                    if ("Y".equals(saveAfterExpanding))
                        savePlaylist(playlist, filename);

                } else { // playlist is null

                    /*
                      An error has occurred
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reports the source playlist's id, since no expanded playlist exists.
                    broadcastError((String) null, playlistId);
                }

            /*
              Cancelling the task?
             */
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        } // if (null != intent)
    } // end of onHandleIntent()

    /**
     * Called by the system every time a client explicitly starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
          interpret intent
         */
        if (intent != null) {
            // Runs on the main thread when startService is called, before the intent is queued, so
            // a cancel reaches the running request instead of waiting behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Only the loader or expander left from the latest request is flagged; requests
                // still queued are stopped by the cancelled field.
                if (null != loader)
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (null != expander)
                    expander.cancel();

                // Asks the system to stop the service; when it is destroyed, onDestroy applies the
                // same cancellation to the loader and expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
} // end of Radio93270_PlaylistManager class definition
