/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. Each step records a PlaylistStatus in the status field and in
 * private shared preferences, so the static is* helpers can read it from any context. A successful
 * load or expand stores its playlist in the static currentPlaylist, which later EXPAND and SAVE
 * requests take as input, so one of those or setCurrentPlaylist must come first. CANCEL is caught
 * in onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93474_PlaylistManager extends IntentService
{
  private static final String	ACTION_PREFIX =
    "com.pridetia.britishradio.Radio93474.PlaylistManager.";
  private static final String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
   * constants to match.
   */
  private static final String	INTENT_EXTRA_PREFIX =
    "com.pridetia.britishradio.PlaylistManager.extra.";

  private static final String	INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
  private static final String	INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
  private static final String	INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String	INTENT_EXTRA_DESCRIPTIONS_RES_ID =
    INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String	INTENT_EXTRA_TRACK_TYPES_RES_ID =
    INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String	INTENT_EXTRA_SAVE_AFTER_EXPANDING =
    INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String	INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String	INTENT_EXTRA_MAX_AGE_MILLISECS =
    INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String	INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

  /**
   * Broadcast names extend ACTION_PREFIX, so getActionPrefix() is a prefix of every action and
   * broadcast name here.
   */
  private static final String	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String	PREF_KEY = "com.pridetia.britishradio.Radio93474.PlaylistManager";
  private static final String	PREF_KEY_STATUS = "STATUS";

  /**
   * 86400000 ms = 24 × 60 × 60 × 1000, one day; used only when a LOAD intent lacks the max-age
   * extra, and createLoadIntent always sets 0 instead.
   */
  private static final long		DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static so it outlives each service instance; written by the loaded and expanded broadcasts and
   * by setCurrentPlaylist, read by EXPAND and SAVE.
   */
  private static Playlist	currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent runs on the worker thread. Once set, cancelled is never cleared, so any later
   * LOAD or EXPAND handled by the same instance reports a cancel.
   */
  private volatile boolean			cancelled;
  private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

  /**
   * Shared by load and save: savePlaylist replaces it with a save loader, which is why onDestroy
   * leaves it alone while SAVING.
   */
  private volatile PlaylistLoader	loader;
  private volatile PlaylistExpander	expander;

  private LocalBroadcastManager	broadcastManager;

  public Radio93474_PlaylistManager()
  {
    super("Radio93474_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Reads the persisted status, so it works from any component without reaching this service; the
   * value stays until the next setStatus, even after the service has stopped.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper inContext)
  {
    PlaylistStatus	status = getStatus(inContext);

    return (((status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING)));
  }

  static boolean isSavingOrExpanding(final ContextWrapper inContext)
  {
    PlaylistStatus	status = getStatus(inContext);

    return (((status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING)));
  }

  static boolean isExpanding(final ContextWrapper inContext)
  {
    PlaylistStatus	status = getStatus(inContext);

    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist inCurrentPlaylist)
  {
    currentPlaylist = inCurrentPlaylist;
  }

  /**
   * Sets the in-memory status used by the broadcasts and persists its enum name; commit writes
   * synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus inStatus)
  {
    status = inStatus;

    SharedPreferences	prefs =
      getSharedPreferences(PREF_KEY, MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor	editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(PREF_KEY_STATUS, inStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until something is stored; otherwise maps the stored name back through
   * valueOf, so the stored string must be an enum constant name, as setStatus writes.
   */
  static PlaylistStatus getStatus(final ContextWrapper inContext)
  {
    PlaylistStatus	status = PlaylistStatus.UNKNOWN;

    SharedPreferences	prefs =
      inContext.getSharedPreferences(PREF_KEY, MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                                                      PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Intent createLoadIntent(final Context inContext,
                                 final String inFilename)
  {
    Intent	intent = new Intent(ACTION_LOAD,
                                    null,
                                    inContext,
                                    Radio93474_PlaylistManager.class);

    intent.putExtra(INTENT_EXTRA_FILENAME, inFilename);
    // A max age of 0 makes loadPlaylist accept the file at any age, overriding the one-day
    // default.
    intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);

    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or is not found. The status records
   * which of these happened. The cancelled case leaves the status as it was, which is LOADING when
   * called from onHandleIntent.
   */
  private Playlist loadPlaylist(final String inFilename,
                                final long inMaxAgeMillis)
  {
    Playlist	playlist = null;

    // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
    // thread.
    loader = new PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before loading, so the age is measured from when the request started.
        long	now = System.currentTimeMillis();

        loader.load(this, inFilename);

        // return early if loading was cancelled or failed
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // onHandleIntent turns the cancelled case into CANCELLED_LOADING after this returns.
        if (loader.isCancelled() || loader.hasFailed())
          return null;

        // Age of the stored file. Example: a timestamp 3600000 ms before now gives 3600000, within
        // a limit of 86400000, so FRESH; a timestamp later than now gives a negative age, which is
        // STALE unless the limit is 0 or less.
        long	lastModified = now - loader.timestamp;

        if ((inMaxAgeMillis <= 0) ||
            ((lastModified >= 0) && (lastModified <= inMaxAgeMillis)))
        {
          playlist = loader.createPlaylist(this);

          setStatus(PlaylistStatus.FRESH);

          // cache in AudioService
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException exception)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast* method uses this manager, and onCreate runs before any onHandleIntent call,
    // so it is set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // cancel any pending I/O (loading and/or expanding)
  @Override
  public void onDestroy()
  {
    // don't cancel the loader if saving is in progress
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) &&
          (loader.isRunning() || loader.isPending()))
      {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((expander != null) &&
        (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent inIntent)
  {
    if (inIntent != null)
    {
	  String	action = inIntent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Set before reading extras, so status readers see work in progress even when the filename
        // check fails.
        setStatus(PlaylistStatus.LOADING);

        String	filename =
          inIntent.getStringExtra(INTENT_EXTRA_FILENAME);

        // Falls back to one day only when the extra is absent.
        long	maxAgeMillis =
          inIntent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

        if ((filename != null) && !"".equals(filename))
        {
          Playlist	playlist = null;

          playlist = loadPlaylist(filename, maxAgeMillis);

          // stop if loading or expanding was cancelled
          if (cancelled ||
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled()))
          {
            // A cancel always ends in an error broadcast carrying the filename, never a loaded or
            // not-loaded one.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // send response to the client
            if (playlist != null)
            {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
              // Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries the status
              // so receivers can tell which.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
        else
        {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist	playlist = null;
        // Read once into a local, so the rest of this branch uses one playlist even if the static
        // is replaced.
        Playlist	originalPlaylist = currentPlaylist;

        if (originalPlaylist != null)
        {
          Resources	resources = null;
          int		filesResId = 0;
          int		titlesResId = 0;
          int		descriptionsResId = 0;
          int		trackTypesResId = 0;
          boolean	savePlaylist = false;
          String	filename = null;
          String	playlistId = null;

          playlistId = originalPlaylist.id;

          // note: could be cancelled by the time this method is called
          filesResId =
            inIntent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
          titlesResId =
            inIntent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
          descriptionsResId =
            inIntent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId =
            inIntent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = inIntent.getStringExtra(INTENT_EXTRA_FILENAME);
          // A null filename passes this test, since "".equals(null) is false; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          savePlaylist = (!"".equals(filename) &&
                          inIntent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                                                   false));

          // The flag is checked once before the work; a cancel arriving during expand is seen
          // through expander.isCancelled below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          }
          else
          {
            if ((originalPlaylist != null) &&
                ((resources = getResources()) != null))
            {
              // Published in the field before expanding so onStartCommand can cancel it mid-run.
              expander = new PlaylistExpander(originalPlaylist.id,
                                              originalPlaylist.title);

              if (expander != null)
              {
                String[]	files =
                  resources.getStringArray(filesResId);
                String[]	titles =
                  resources.getStringArray(titlesResId);
                String[]	descriptions =
                  resources.getStringArray(descriptionsResId);
                String[]	trackTypes =
                  resources.getStringArray(trackTypesResId);
                PlaylistExpander	expander =
                  this.expander;

                // Carries the original's source, category, description and options over to the
                // expander before building.
                expander.source = originalPlaylist.source;
                expander.category = originalPlaylist.category;
                expander.description = originalPlaylist.description;
                expander.options = originalPlaylist.options;

                playlist =
                  expander.expand(files,
                                  titles,
                                  descriptions,
                                  trackTypes).build();
              }
            }
          }

          // stop if the expander was cancelled
          if (status == PlaylistStatus.CANCELLED_EXPANDING)
          {
            // the cancel was already reported above
          }
          else if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (playlist != null)
            {
              // Set before any save, so a save that follows overwrites it with SAVING, then SAVED
              // or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);

              // cache expanded in AudioService
              AudioService.onPlaylistExpanded(playlist);

              if (playlist != null)
              {
                // The broadcast also makes the expanded playlist the current one, so a later SAVE
                // writes it.
                broadcastPlaylistExpanded(playlist);
              }

              // save the expanded playlist (if requested)
              if (savePlaylist)
              {
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          // No current playlist to expand, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Setting SAVING here also keeps onDestroy from cancelling the loader during this save.
        setStatus(PlaylistStatus.SAVING);

        String	filename =
          inIntent.getStringExtra(INTENT_EXTRA_FILENAME);

        // Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent inIntent, int inFlags, int inStartId)
  {
    if (inIntent != null)
    {
      String	action = inIntent.getAction();

      // Handled here on the main thread because onHandleIntent would only see CANCEL after the
      // running request finished; the intent still goes to super and is queued, where
      // onHandleIntent ignores it.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (loader != null)
          loader.state = PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null)
          expander.cancel();

        stopSelf();
      }
    }

    return super.onStartCommand(inIntent, inFlags, inStartId);
  }

  private void savePlaylist(final Playlist inPlaylist,
                            final String inFilename)
  {
	  IOException	exception = null;

    // A null playlist or a null or empty filename becomes a synthetic IOException, so every
    // failure shares the ERROR_SAVING report below.
    if ((inPlaylist != null) && (inFilename != null) && !"".equals(inFilename))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new PlaylistLoader(inPlaylist);

      if (loader != null)
      {
        try
        {
          loader.save(this, inFilename);

          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(inFilename);
        }
        catch (IOException theException)
        {
          exception = theException;

          exception.printStackTrace();
        }
      }
    }
    else
    {
      exception = new IOException();
    }

    if (exception != null)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(inFilename, null);
    }
  }

  /**
   * Each error broadcast carries the current status name, which tells receivers which step failed
   * or was cancelled; filename and id are added only when non-null.
   */
  private void broadcastError(final String inFilename,
                              final String inPlaylistId)
  {
    Intent	intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(INTENT_EXTRA_STATUS, status.name());

    if (inFilename != null)
    {
      intent.putExtra(INTENT_EXTRA_FILENAME, inFilename);
    }

    if (inPlaylistId != null)
    {
      intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, inPlaylistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(final Playlist inPlaylist,
                                       final String inFilename)
  {
    if (inPlaylist != null)
    {
      Intent	intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Ties the shared playlist to a successful load broadcast; a null playlist sends nothing and
      // leaves it unchanged.
      currentPlaylist = inPlaylist;

      intent.putExtra(INTENT_EXTRA_FILENAME, inFilename);
      intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, inPlaylist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(final String inFilename)
  {
    Intent	intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    intent.putExtra(INTENT_EXTRA_FILENAME, inFilename);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(final Playlist inExpandedPlaylist)
  {
    // service, broadcast playlist expanded
    if (inExpandedPlaylist != null)
    {
      Intent	intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      currentPlaylist = inExpandedPlaylist;
      intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, inExpandedPlaylist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(final String inFilename)
  {
    // service, broadcast playlist saved
    if (inFilename != null)
    {
      Intent	intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(INTENT_EXTRA_FILENAME, inFilename);

      broadcastManager.sendBroadcast(intent);
    }
  }
}
