/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a
 * volatile field and to SharedPreferences, so the static helpers can read it from any component.
 * The static currentPlaylist holds the shared playlist: a load or expand broadcast sets it, and
 * ACTION_EXPAND and ACTION_SAVE read it, so one of those or setCurrentPlaylist must come first. A
 * cancel is taken in onStartCommand on the main thread and sets flags that the worker checks after
 * loading or expanding.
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

public class Radio93395_PlaylistManager extends IntentService {
   
   /**
    * Namespaces the actions and broadcasts and is exposed by getPrefix; the extra keys below use a
    * different namespace, so receivers must use these constants rather than building keys from the
    * prefix.
    */
   private static final String PREFIX = "com.pridetia.britishradio.Radio93395.PlaylistManager.";
   
   //broadcast messages
   public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   /**
    * Always carries STATUS, plus FILENAME and PLAYLIST_ID only when broadcastError gets them as
    * non-null.
    */
   public static final String ERROR = PREFIX + "broadcast.ERROR";
   
   /**
    * Holds PlaylistStatus.name(), readable with PlaylistStatus.valueOf.
    */
   public static final String STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
   public static final String FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
   public static final String PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * A long; when absent, onHandleIntent uses DEFAULT_MAX_PLAYLIST_AGE, and 0 or less turns the
    * age check off.
    */
   public static final String MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * These four are string-array resource ids for ACTION_EXPAND; a missing one is read as 0.
    */
   public static final String FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
   public static final String TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
   public static final String DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   private static final String ACTION_LOAD = PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   /**
    * Handled only in onStartCommand; onHandleIntent has no branch for it.
    */
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   //preference keys
   private static final String STATUS_KEY = "STATUS";
   
   /**
    * 24*60*60*1000 = 86,400,000, which still fits in int before widening to long.
    */
   private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; //24 hours in millisecs
   
   /**
    * The loader, expander and status fields are written on the worker thread and read or cancelled
    * from the main thread in onStartCommand and onDestroy, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Only onStartCommand sets this, and nothing in this class sets it back.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives the service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Set in onCreate; every broadcast and save-result method depends on it.
    */
   private LocalBroadcastManager broadcastManager;
   
   public Radio93395_PlaylistManager() {
      super("Radio93395_PlaylistManager");
   }
   
   /**
    * Handles the queued intents on a worker thread, so that long-running
    * work does not block the main thread.
    * @param intent the action to perform together with its extras
    */
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();         
         if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
            // A null name is left out of the error broadcast, while an empty one is sent.
            if (null == filename || "".equals(filename)) { //invalid filename
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename,null);
               return;
           }
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null
            // on anything but success.
            Playlist playlist = loadPlaylist(filename, maxAge);
           
            //stop if the service, the loader or the expander was cancelled
            boolean error = true;
           
            // The expander field can remain from an earlier expand in this instance, so its
            // cancelled state also turns a load into CANCELLED_LOADING, replacing whatever status
            // loadPlaylist left.
            if (!cancelled) {
               if (null == loader || !loader.isCancelled()) {
                  if (null == expander || !expander.isCancelled()) {
                     error = false;
                  }
               }
            }
            if (error) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename,null);
               return;
            }

            // The loaded broadcast also makes this playlist current; the not-loaded broadcast
            // carries the status loadPlaylist left, such as STALE or NOT_FOUND.
            if (null != playlist) {
               broadcastPlaylistLoaded(filename, playlist);
            } 
            else {
               broadcastPlaylistNotLoaded(filename);
            }
         } 
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is copied once so a setCurrentPlaylist call during expansion cannot
            // change which playlist is used.
            Playlist submittedPlaylist = currentPlaylist;
            
            if (null == submittedPlaylist) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null,null);
               return;
            }
            // Kept so every later error broadcast on this path names the playlist.
            String expandedPlaylistId = submittedPlaylist.id;
           
            Playlist expandedPlaylist = null;
            final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving needs the flag and a non-empty name; a null name passes this test and
            // savePlaylist then ends with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            
            // Checked before any resource or expander work, so a cancelled service does no
            // expansion.
            if (cancelled) { //the whole service was cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null,expandedPlaylistId);
               return;
            }
            else {
               Resources resources = this.getResources();
               if (null != resources) {
                  // Assigning the field before expanding lets onStartCommand and onDestroy cancel
                  // this run.
                  expander = new Playlist.PlaylistExpander(submittedPlaylist.id, submittedPlaylist.name);

                  if (null != expander) {
                     String[] urls = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     // The id and name come through the constructor; the remaining metadata is
                     // copied here so the expanded playlist keeps it.
                     expander.description = submittedPlaylist.description;
                     expander.category = submittedPlaylist.category;
                     expander.imageUrl = submittedPlaylist.imageUrl;
                     expander.language = submittedPlaylist.language;
              
                     // Runs synchronously on the worker thread; expandedPlaylist stays null when
                     // resources is null.
                     expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                  }
               }
            }

            boolean error = false;

            // The expander is checked after expansion, so a cancel that arrives during
            // build still ends in CANCELLED_EXPANDING.
            if (null != expander) {
               error = expander.isCancelled();
            }

            if (error) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null,expandedPlaylistId);
               return;
            }

            if (null != expandedPlaylist) {
               setStatus(PlaylistStatus.EXPANDED);
               // The expanded playlist is passed on here; the broadcast below also makes it
               // current.
               AudioService.onPlaylistExpanded(expandedPlaylist);
            
            // This broadcast makes the expanded playlist current, so a later ACTION_SAVE without a
            // new load saves it.
            broadcastPlaylistExpanded(expandedPlaylist);
         
               //if param given, also save the expanded playlist
               if (save) {
                  // savePlaylist replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                  savePlaylist(expandedPlaylist,filename);
               }        
            } 
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null,expandedPlaylistId);
            }
            
         } 
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME);
            // Saves whatever is current; a null playlist or a missing or empty filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,filename);
         }
      }
   }
   
   /**
    * loads the playlist from the filename given as the first param.
    * If maxAgeMillisecs is greater than 0, we return only playlists which are newer than their maxAge in milliseconds 
    * The maxAgeMillisecs is specified as the second param. 
    * If maxAgeMillisecs is 0 or less, the age of the playlist is not checked.
    * @return Playlist object from given filename
    */
   
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

      Playlist playlist = null;
      // Stored in the field so a cancel arriving during the load reaches this loader.
      loader = new Playlist.PlaylistLoader();
     
      if (null != loader) {
         try {
            // Taken before the load, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
           
            loader.load(this, filename);
            //verify loading has finished successfully before continuing
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
           
            // For example, with the default 86,400,000 ms and a timestamp 25 hours old, age is
            // 90,000,000, so the playlist is STALE and null is returned; a negative age, from a
            // timestamp later than now, is stale too.
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
              
            playlist = loader.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the PLAYLIST_LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
           
         } 
         catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         } 
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         } 
      }
      return playlist;
   }

   /**
    * Saves the playlist to the given file and broadcasts the result
    * @param playlist
    */
   
   private void savePlaylist(Playlist playlist, String filename) {
      if (null == playlist || null == filename || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename,null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field, so a cancel or onDestroy during the save targets this loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (null == loader) {
         return;
      }
      try {
         loader.save(this, filename);
         // On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the
         // filename.
         setStatus(PlaylistStatus.SAVED);
         //broadcast that filename has been saved
         Intent saveFile = new Intent();
         saveFile.setAction(PLAYLIST_SAVED);
         saveFile.addCategory(Intent.CATEGORY_DEFAULT);
         saveFile.putExtra(FILENAME, filename);
         broadcastManager.sendBroadcast(saveFile);
      } 
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename,null);
      }
   }
   
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // The preferences name must match the one in getStatus; commit writes synchronously, so a
      // getStatus call made right after sees the new value.
      SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93395.PlaylistManager",Context.MODE_PRIVATE);
      if (null != prefs) {
         SharedPreferences.Editor editor = prefs.edit();
         if (null != editor) {
            editor.putString(STATUS_KEY, status.name());
            editor.commit();
         }
      }
   }
   
   @Override
   public void onDestroy() {
      // A loader is not cancelled while the status is SAVING, so a save under way is not marked
      // cancelled; a pending or running expander is always cancelled.
      if (status != PlaylistStatus.SAVING && null != loader && 
            (loader.isLoading() || loader.isSaving())) 
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
         if (null != expander && (expander.isPending() || 
               expander.isRunning())) 
         {
            expander.cancel();
         }
         super.onDestroy();
       }

       @Override
       public int onStartCommand(Intent intent, int flags, int startId) {
         if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the cancel takes effect
            // while the worker is busy; super still queues the intent afterwards, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
               cancelled = true;
               if (null != loader) {
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               if (null != expander) {
                  expander.cancel();
               }
               stopSelf();
            }
         }
         return super.onStartCommand(intent, flags, startId);
       }
   
   static PlaylistStatus getStatus(ContextWrapper context) {
     PlaylistStatus status = PlaylistStatus.UNKNOWN;
     SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93395.PlaylistManager",Context.MODE_PRIVATE);
     if (null != prefs && prefs.contains(STATUS_KEY)) {
        // Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
        // stored text is not a constant name.
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
     }
     return status;
   }
   
   public static String getPrefix() {
      return PREFIX;
   }

   
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

   
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio93395_PlaylistManager.class);
      intent.putExtra(FILENAME, filename);
      // A max age of 0 turns the age check off, so a saved playlist loads however old it is.
      intent.putExtra(MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   
  /**
   * BROADCASTS
   */
   
   /**
    * Broadcasts that the Playlist has been loaded from the given filename
    * @param playlist the loaded playlist
    */
   
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
     Intent loadedIntent = new Intent();
     loadedIntent.setAction(PLAYLIST_LOADED);
     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
     if (null != playlist) {
       // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the
       // new playlist.
       currentPlaylist = playlist;
       loadedIntent.putExtra(FILENAME, filename);
       loadedIntent.putExtra(PLAYLIST_ID,playlist.id);
     }
      broadcastManager.sendBroadcast(loadedIntent);
   }
   
  /**
  * Broadcast that playlist has not been loaded and cannot be loaded from the filename; ERROR
  * @param filename
  */
   
   private void broadcastPlaylistNotLoaded(String filename) {
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status loadPlaylist left, which tells receivers why nothing loaded.
      notLoadedIntent.putExtra(STATUS,status.name());
      notLoadedIntent.putExtra(FILENAME, filename);
     broadcastManager.sendBroadcast(notLoadedIntent);
   }
   
   
   private void broadcastPlaylistExpanded(Playlist playlist){
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(PLAYLIST_EXPANDED);
      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (null != playlist) {
         // As with a load, the expanded playlist becomes current before receivers are told.
         currentPlaylist = playlist;
         expandedIntent.putExtra(PLAYLIST_ID,playlist.id);
      }
      broadcastManager.sendBroadcast(expandedIntent);
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction(ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(STATUS,status.name());
      if (null != filename) {
         errorIntent.putExtra(FILENAME, filename);
      }
      if (null != playlistId) {
         errorIntent.putExtra(PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

  /**
  * isExpanding  
  * @param context
  * @return true if status is EXPANDING, else false
  */

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }
   
  /**
  * isLoading  
  * @param context
  * @return true if status is LOADING or EXPANDING, else false
  **/

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // Read from the persisted status, so this works without a reference to the service.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // True for SAVING and also for EXPANDING.
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Sets the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Radio93395_PlaylistManager.currentPlaylist = currentPlaylist;   
   }
}
