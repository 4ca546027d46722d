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
 * Loads, saves and expands {@link Playlist Playlists} in an {@link IntentService} 
 * that handles Intents with the load, expand, save and cancel actions.
 */

public class Radio93476_PlaylistManager extends IntentService {
  // The name used for the shared preferences that store the playlist status
  final private static String SHARED_PREFS_NAME = "com.pridetia.britishradio.Radio93476.PlaylistManager";
  // The name for the key in the shared preferences that contains the value of the playlist's status
  final private static String PREFKEY_STATUS = "STATUS";
  // The Action property of Intents handled by PlaylistManager is a string value calculated by
  // concatenating ACTION_PREFIX with one of the other strings that follow
  final private static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93476.PlaylistManager.";
  // The names of the extras are calculated by concatenating EXTRA_PREFIX with one of the strings that follow
  final private static String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
  // Loads a Playlist from a file and stores it in field currentPlaylist 
  final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  // Broadcast to indicate success or failure in loading: values PLAYLIST_NOT_LOADED and PLAYLIST_LOADED
  final private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  final private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  // Load Playlist from this storage device file
  final private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  // ID of the new Playlist to be broadcast in EXTRA_PLAYLIST_ID
  final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  // A playlist file older than this many milliseconds is not loaded; 0 loads it whatever its age
  final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; 
  // Expands the Playlist stored in currentPlaylist and stores the expanded Playlist there also
  final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  // Broadcast indicating success in expansion, along with the
  // expanded playlist ID in EXTRA_PLAYLIST_ID
  final private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // Resource ID of a string array holding filenames
  final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
  // Resource IDs of string arrays for titles and descriptions respectively
  final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  // Resource ID for a string array of track types
  final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
  // Whether or not new Playlist should be saved to file after expanding
  final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  // Saves the Playlist stored in currentPlaylist to a file with name specified in extra EXTRA_FILENAME
  final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  // Broadcast indicating success in saving a Playlist 
  final private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  // Broadcast to indicate that the PlaylistManager has encountered an error
  final private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  // Status of the PlaylistManager, set in BROADCAST_ERROR as value of extra EXTRA_STATUS
  final private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  // Instructs PlaylistManager to cancel an operation that is still in progress 
  final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 

  // LocalBroadcastManager sends broadcasts to Activity and Services
  private LocalBroadcastManager localBroadcastManager = null;
  // Currently loaded or expanded Playlist
  static private Playlist currentPlaylist = null;
  // {@link PlaylistLoader} loads and saves a playlist
  private volatile Playlist.PlaylistLoader loader = null;
  // {@link PlaylistExpander} expands the current Playlist
  private volatile Playlist.PlaylistExpander expander = null;
  // Current status of the manager
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // True if request to cancel current operation has been received
  private volatile boolean cancelled = false; 

  public Radio93476_PlaylistManager() {
    super("Radio93476_PlaylistManager");
  }

  // Utility method for creating an Intent to load a playlist
  @SuppressWarnings("boxing")
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio93476_PlaylistManager.class); 
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 loads the playlist file whatever its age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
/**
 * Loads a playlist file with a {@link PlaylistLoader}.
 * @param fileName The full path of the playlist file.
 * @param maxAgeMilliSecs A playlist whose age exceeds this many milliseconds, or which was last
 * modified in the future, is not loaded (if 0 the age is not checked).
 * @return The loaded playlist, or null if loading failed.
 */
@SuppressWarnings("boxing")
private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
  Playlist newPlaylist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
    try {
      long now = System.currentTimeMillis();
      // The time is read before loading so that a slow load does not make a fresh file look older
      // than it is.
      loader.load(this, fileName);
      // A cancelled or failed load returns null, which onHandleIntent then reports; a failed one
      // is ERROR_LOADING.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // ageMillis is the file age in milliseconds. A negative value means the file was
        // modified after the load started, and both that and an age over the limit count as stale,
        // so no playlist is returned.
        long ageMillis = now - loader.timestamp;
        if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs))
          // Don't load an old or newer playlist file
          setStatus(PlaylistStatus.STALE);
        else {
          newPlaylist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told about the new playlist here, before onHandleIntent checks
          // for cancellation, so it can hear of a playlist that then goes out as cancelled.
          AudioService.onPlaylistLoaded(newPlaylist);
        }
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace(); 
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
  }
  return newPlaylist; 
}

/**
 * Return status of the playlist manager, which is stored in a pref shared among all invocations
 * of PlaylistManager.
 * @param contextWrapper The calling {@link ContextWrapper}.
 * @return the current status of this service. 
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Default value to start with
  SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  if (prefs != null && prefs.contains(PREFKEY_STATUS))
    status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
  return status;
} 

/**
 * Returns the prefix for all intent actions for the PlaylistManager. An Intent with 
 * Intent.getAction() == [action prefix] + [one of the other Strings] may be sent to request 
 * various actions from the PlaylistManager.
 * @return The prefix for Intent actions supported by PlaylistManager.
 */
public static String getActionPrefix() {
  return ACTION_PREFIX;
}

/**
 * Sets {@link #currentPlaylist} equal to a specified Playlist.
 * @param playlist The Playlist to use for subsequent load and expansion operations.
 */
static void setCurrentPlaylist(Playlist playlist) {
  currentPlaylist = playlist; 
}

/**
 * Saves a specified Playlist to the specified file. 
 * @param playlist The Playlist to save.
 * @param fileName The file to save it to.
 */
private void savePlaylist(Playlist playlist, String fileName) {
  // An empty or null target sets ERROR_SAVING and broadcasts it, and nothing is written.
  if (playlist == null || fileName == null || "".equals(fileName)) {
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null); 
    return; 
  }
  setStatus(PlaylistStatus.SAVING);
  loader = new Playlist.PlaylistLoader(playlist);
  if (loader == null)
    return;
  try {
    loader.save(this, fileName);
    setStatus(PlaylistStatus.SAVED);
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
    return;
  } catch (IOException e) {
    e.printStackTrace();
  }
  setStatus(PlaylistStatus.ERROR_SAVING); 
  broadcastError(fileName, null); 
}

/**
 * Sets the current status of PlaylistManager, and saves it in shared preferences to be available
 * to all the Activities and Services running in the application.
 * @param status The new status of the service.
 */
private void setStatus(PlaylistStatus status) {
  this.status = status; 
  // Can't store a PlaylistStatus object in SharedPreferences so we store its name as a string.
  SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit(); 
    if (editor != null) {
      editor.putString(PREFKEY_STATUS, status.name());
      // commit writes synchronously, so a readStatus call made after this returns sees the new
      // value.
      editor.commit();
    }
  }
} 

/**
 * Broadcasts a {@link #BROADCAST_ERROR} intent with a value for {@link #EXTRA_STATUS} equal to the 
 * current value of {@link #status}. 
 * @param fileName Included as a value for {@link #EXTRA_FILENAME} unless this argument is null. 
 * @param playlistId Included as a value for {@link #EXTRA_PLAYLIST_ID} unless this argument is null.
 */
private void broadcastError(String fileName, String playlistId) {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(BROADCAST_ERROR);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // The error broadcast takes whatever status was set last, so callers must set the status before
  // calling this.
  broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
  if (fileName != null)
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
  if (playlistId != null)
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  localBroadcastManager.sendBroadcast(broadcastIntent);
}

/**
 * Returns the current playlist loaded and/or expanded by this class.
 */
static Playlist getCurrentPlaylist() {
  return currentPlaylist;
}

/**
 * Returns true if the stored status equals {@link PlaylistStatus#EXPANDING}. 
 */
static boolean isExpanding(ContextWrapper context) {
  return readStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * Returns true if the stored status equals {@link PlaylistStatus#LOADING} OR 
 * {@link PlaylistStatus#EXPANDING}. 
 * @return <code>true</code> if the stored status equals {@link PlaylistStatus#LOADING} or 
 * {@link PlaylistStatus#EXPANDING}. 
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = readStatus(context); 
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

/**
 * Returns true if the stored status equals {@link PlaylistStatus#SAVING} OR 
 * {@link PlaylistStatus#EXPANDING}. 
 * @return <code>true</code> if the stored status equals {@link PlaylistStatus#SAVING} or 
 * {@link PlaylistStatus#EXPANDING}. 
 */
static boolean isSavingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = readStatus(context); 
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate() {
  super.onCreate();
  localBroadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
  // A save in progress is not cancelled, so the file write is allowed to finish.
  if (status != PlaylistStatus.SAVING 
          && loader != null && (loader.isLoading() || loader.isPending())) 
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  if (expander != null && (expander.isRunning() || expander.isPending()))
    expander.cancel();  
  super.onDestroy();
}

/* (non-Javadoc)
 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
 */
@SuppressWarnings("boxing")
@Override
protected void onHandleIntent(Intent intent) {
  Intent broadcastIntent = null;
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Received request to load a playlist file 
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMilliSecs = 
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return; 
      }
      Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
      // The cancel flag is checked before the result, so a playlist that loaded fully is still
      // dropped and currentPlaylist keeps its old value if a cancel arrived meanwhile.
      if (cancelled || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled())) {
        // Cancelled while loading
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (newPlaylist != null) {
        if (newPlaylist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on success, so failed or stale loads leave the
          // earlier playlist in place for a later expand.
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);        	
        }
      } else {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The not-loaded broadcast carries the status set by loadPlaylist (STALE, NOT_FOUND or
        // ERROR_LOADING) so receivers can tell the causes apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expands the current playlist and, if requested, saves the expanded Playlist to a file
      setStatus(PlaylistStatus.EXPANDING);
      // The playlist is copied to a local so the whole expansion works on one object, even though
      // currentPlaylist is static and can be replaced by setCurrentPlaylist.
      final Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      // A missing resource ID reads as 0, and getStringArray is then called with 0.
      final int tracksResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
      // A null file name passes this test, so savePlaylist must still reject null names itself,
      // which it does by reporting ERROR_SAVING.
      final boolean saveExpandedPlaylist = !"".equals(savePlaylistFileName) 
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist newPlaylist = null;
      // Once a cancel has been received the flag is never reset, so every later expand on this
      // instance reports CANCELLED_EXPANDING.
      if (cancelled) {
        // Have previously received an intent with action == ACTION_CANCEL
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (playlistToExpand != null) {
      final Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                                   playlistToExpand.name);
          if (expander != null) {
            final String[] tracks = resources.getStringArray(tracksResID);
            final String[] titles = resources.getStringArray(titlesResID);
            final String[] descriptions = resources.getStringArray(descriptionsResID);
            final String[] trackTypes = resources.getStringArray(trackTypesResID);
            expander.description = playlistToExpand.description;
            expander.source = playlistToExpand.source;
            expander.category = playlistToExpand.category;
            expander.extras = playlistToExpand.extras;
            newPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancelled expander wins even if a playlist was produced, so a cancelled expansion never
      // replaces currentPlaylist.
      if (expander != null && expander.isCancelled()) {
        // Cancelled while expanding
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;      	
      } else if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);           
        }
        // Saving runs only after the expanded broadcast, and its outcome is sent as a separate
        // saved or error broadcast.
        if (saveExpandedPlaylist)
          savePlaylist(newPlaylist, savePlaylistFileName);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves the Playlist stored in currentPlaylist to a file with name specified in extra EXTRA_FILENAME
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }
}

/* (non-Javadoc)
 * Capture action ACTION_CANCEL as soon as it arrives, before it is queued for onHandleIntent
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
  // setting these volatile flags here stops a running load or expansion instead of waiting behind
  // it in the queue.
  if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    cancelled = true;
    if (loader != null)
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null)
      expander.cancel();
    // Stopping the service leads to onDestroy, which cancels the loader and expander again if they
    // are still running.
    stopSelf();
  }
  // Cancel intents are still passed on and queued, where onHandleIntent ignores them.
  return super.onStartCommand(intent, flags, startId);
}
}
