/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by intents whose actions share ACTION_PREFIX. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static query helpers can read
 * progress without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A loaded or expanded playlist is kept in the static loadedPlaylist,
 * which EXPAND and SAVE requests then work on, so a load or setLoadedPlaylist must come first.
 * Cancellation arrives through onStartCommand and sets flags that the worker checks after each
 * step.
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

public class Radio93233_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93233.PlaylistManager.";
   private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93233.PlaylistManager";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
   
   private static final String PREF_STATUS = "STATUS";
   
   /**
    * 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used only when a LOAD intent carries no
    * max-age extra.
    */
   private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
   
   
   private LocalBroadcastManager localBroadcastManager;
   
   /**
    * Mirror of the persisted status. broadcastError and the NOT_LOADED broadcast read it to report
    * the most recent step.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * These are volatile because onStartCommand and onDestroy read or change them on the main
    * thread while onHandleIntent sets them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   
   /**
    * Static, so it outlives each service instance and can be read or replaced through
    * getLoadedPlaylist and setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist;
   
   public Radio93233_PlaylistManager()
   {
      super("Radio93233_PlaylistManager");
   }
   
   /**
    * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness check
    * in loadPlaylist, so a saved file of any age is accepted; leaving the extra out would apply
    * the 24-hour default instead.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio93233_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before loading, so the measured age also includes the time the
            // load itself takes.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader matches neither branch, so the status stays LOADING and null is
            // returned; the caller's cancellation check then sets CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long lastModified = loader.timestamp;
               long age = now - lastModified;
               
               // A zero or negative limit skips the check. A negative age means the file's
               // timestamp lies in the future, and that also counts as stale. Example: a limit of
               // 86,400,000 with an age of 90,000,000 gives STALE and a null result.
               if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
               else
               {
                  // Only a fresh playlist is built and handed to AudioService; the caller
                  // broadcasts it afterwards.
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, so receivers
            // can tell the two cases apart.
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
    * Reads the persisted status so callers outside the service can see progress. With no stored
    * value it returns UNKNOWN; a stored string that is not a PlaylistStatus constant makes valueOf
    * throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
      {
         String sstatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(sstatus);
      }
      return status;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }
   
   /**
    * Writes the playlist through a PlaylistLoader that wraps it. error starts true, so a null
    * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
    * broadcast. Only a completed save sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean error = true;
      
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) return;
         
         try
         {
            loader.save(this, filename);
            error = false;
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            error = true;
         }
      }
      
      
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * commit() writes synchronously on the calling thread, so readStatus sees the new value as soon
    * as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Error broadcasts carry the current status name, which tells receivers which step failed. The
    * filename and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * These checks read the persisted status rather than the instance field, so they can be called
    * statically with any ContextWrapper.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // The manager is obtained once per instance. Every broadcast goes through it, so these
      // broadcasts reach only receivers in this process.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
         }
      }

      // The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // A load is cancelled when the service is destroyed, but not while the status is SAVING. A
      // running or pending expansion is cancelled in either case.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
         
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null) return;
      
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // The default applies only when the extra is absent; createLoadIntent always passes 0.
         long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
         
         // A cancelled expander left over from an earlier EXPAND request counts here as well, as
         // does the instance-wide cancelled flag. The result is then reported as CANCELLED_LOADING
         // rather than NOT_LOADED.
         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         if (playlist != null)
         {
            if (playlist != null)
            {
               Intent intentSuccess = new Intent();
               intentSuccess.setAction(BCAST_PLAYLIST_LOADED);
               intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
               // The playlist is stored before the broadcast is sent, so receivers can fetch it
               // through getLoadedPlaylist.
               loadedPlaylist = playlist;
               intentSuccess.putExtra(EXTRA_FILENAME, filename);
               intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               localBroadcastManager.sendBroadcast(intentSuccess);
            }
         }
         else
         {
            Intent intentFail = new Intent();
            intentFail.setAction(BCAST_PLAYLIST_NOT_LOADED);
            intentFail.addCategory(Intent.CATEGORY_DEFAULT);
            // status here is STALE, NOT_FOUND or ERROR_LOADING.
            intentFail.putExtra(EXTRA_STATUS, status.name());
            intentFail.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intentFail);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         // EXPAND works on whatever the last LOAD, EXPAND or setLoadedPlaylist stored. It is read
         // once into a local, so a later setLoadedPlaylist cannot swap it out midway.
         Playlist loaded = loadedPlaylist;
         if (loaded == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         String playlistId = loaded.id;
         boolean savePlaylist = false;
         // Each resource id defaults to 0 when its extra is absent.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saving needs the flag and a filename that is not empty. A null filename passes this
         // test and then fails inside savePlaylist with ERROR_SAVING.
         savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         Playlist playlist = null;
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
         }
         else
         {
            if (loaded != null)
            {
               Resources res = getResources();
               if (res != null)
               {
                  expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                  if (expander != null)
                  {
                     String[] files = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descriptions = res.getStringArray(descriptionsResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);
                     // The expander starts from the loaded playlist's own title, track types,
                     // description and files before expand is given the four resource arrays.
                     expander.title = loaded.title;
                     expander.trackTypes = loaded.trackTypes;
                     expander.description = loaded.description;
                     expander.files = loaded.files;
                     
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
         }

         // A cancel may arrive mid-expansion through onStartCommand. The result is then dropped
         // even if build produced a playlist.
         if (expander != null && expander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         
         if (playlist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            
            // The audio service is handed the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
               Intent intentSuccess = new Intent();
               intentSuccess.setAction(BCAST_PLAYLIST_EXPANDED);
               intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
               // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND works on
               // the expanded version.
               loadedPlaylist = playlist;
               intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               localBroadcastManager.sendBroadcast(intentSuccess);
            }

            // The save runs after the EXPANDED broadcast, so a save failure sets ERROR_SAVING
            // after receivers have already seen success.
            if (savePlaylist) savePlaylist(playlist, filename);
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // SAVE uses the static loadedPlaylist. If nothing was loaded, savePlaylist reports
         // ERROR_SAVING.
         savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // cancellation is handled in onStartCommand
      }
   }
}
