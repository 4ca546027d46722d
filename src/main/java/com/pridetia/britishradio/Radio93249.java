/*
 * Runs the radio screen: it builds or loads a playlist of stations, shows it in a RecyclerView,
 * and turns taps, menus and context menus into intents for AudioService, AudioCacheService,
 * SetRingtoneService and Radio93249_PlaylistManager. Expandable playlists are built or loaded by
 * the playlist manager service, and its local broadcasts replace the `playlist` field, sync it
 * with the audio service and refresh the adapter; fixed playlists are built directly from resource
 * arrays in onCreate. onStart binds both services and registers the local receivers, and onStop
 * undoes all of that after saving the playlist. The state shared across callbacks is mainly
 * `playlist`, `audioService`, `statusText`, the pending ringtone request and the track-info dialog
 * fields, which are saved and restored through the instance-state bundle.
 */
package com.pridetia.britishradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio93249 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /******
    * CONSTANTS
    ******/
   private static boolean sDebug = true;

   /**
    * Keys in this activity's private preferences. savePlaybackState writes all three, and
    * updateAdapter reads LISTINDEX_KEY back to scroll the list to the row that was on top when the
    * screen was left.
    */
   private static final String LISTINDEX_KEY = "listIndex";
   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";

   /**
    * File name handed to the playlist manager in every load, save and expand intent, and to
    * createLoadIntent for the play-after-download PendingIntent, so all of them refer to the same
    * stored playlist.
    */
   private static final String PLAYLIST_FILE = "Radio93249_playlist.json";
   /**
    * 24 h x 60 min x 60 s x 1000 ms = 86,400,000. It is passed as the maximum playlist age when
    * onCreate or onRestart loads the saved playlist.
    */
   private static final long MS_PER_DAY = 86400000L;

   /**
    * Group ids for the per-track context menu. onCreateContextMenu adds each entry with one of
    * these groups and the row position as its item id, and onContextItemSelected switches on the
    * group to pick the action.
    */
   private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
   private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_GROUP_ALARM = 3;
   private static final int CONTEXT_MENU_GROUP_SHARE = 4;
   private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

   /**
    * Request codes for the three system sound kinds. The same value is passed to saveToSystemSound
    * as its type and to requestPermissions as the request code, so onRequestPermissionsResult can
    * map the code back to a RingtoneManager type; they must stay distinct from
    * SETTINGS_REQUEST_CODE.
    */
   private static final int RINGTONE_REQUEST_CODE = 1;
   private static final int NOTIFICATION_REQUEST_CODE = 2;
   private static final int ALARM_REQUEST_CODE = 3;
   /**
    * Request code for the write-settings screen started by requestWriteSettingsPermission;
    * onActivityResult resumes the pending ringtone request when it sees this code.
    */
   private static final int SETTINGS_REQUEST_CODE = 50;
   /**
    * Cache-related context menu groups, handled in onContextItemSelected; group 15 is matched
    * there as a literal next to 14 and also plays the track.
    */
   private static final int CONTEXT_MENU_CACHE_PLAY_CACHEABLE = 11;
   private static final int CONTEXT_MENU_CACHE_DOWNLOAD_CACHEABLE = 12;
   private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_CACHE_PLAY_TRACK = 14;
   private static final int CONTEXT_MENU_CACHE_PAUSE_TRACK = 16;
   private static final int CONTEXT_MENU_CACHE_STOP_TRACK = 17;
   private static final int CONTEXT_MENU_CACHE_RESET_TRACK = 18;
   private static final int CONTEXT_MENU_CACHE_DELETE_CACHED = 19;

   /**
    * Managed dialog ids. DIALOG_PROGRESS is shown first, its onPrepareDialog starts the info
    * lookup, and the lookup's callback removes it and shows DIALOG_TRACK_INFO.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;


   /******
    * MEMBER VARIABLES
    ******/
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * -1 means the theme accent colour has not been read yet; onCreate fills it once, and the share
    * texts use its colour name when no track text is available.
    */
   int defaultColor = -1;

   /**
    * A ringtone request held while the user goes through a rationale dialog, the storage
    * permission prompt or the write-settings screen. Both values are -1 when nothing is pending,
    * and every outcome path resets them to -1.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Toolbar swatch colour, kept from onToolbarSwatchReady and used as the control bar background.
    */
   private int swatchColor;
   /**
    * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
    * no_track string to decide whether a stop should blank the title.
    */
   private String statusText;

   // controls
   private ImageButton playButton;

   /**
    * The control views are looked up lazily with findViewById wherever they are still null,
    * because onStop releases some of them.
    */
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   /**
    * ARGB colours, mostly opaque white, used until applyThemeColors replaces them with theme
    * colours.
    */
   private int tintColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;

   // service handling
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set by audioServiceConnection once binding completes and cleared in onDestroy. Binding is
    * asynchronous, so every use checks it for null.
    */
   private AudioService audioService;
   /**
    * Stops onStart from binding a second time before onServiceConnected sets serviceBound; onStop
    * resets both flags after unbinding.
    */
   private boolean serviceBindRequested = false;
   private boolean serviceBound = false;
   private ServiceConnection audioServiceConnection;
   /**
    * Non-null exactly while registered with the LocalBroadcastManager, which is from onStart to
    * onStop.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Bound cache service. When it is null, cache actions are sent as intents to AudioCacheService
    * instead of being called directly.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private ServiceConnection cacheServiceConnection;

   /**
    * A single Toast reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast = null;

   private SetRingtoneReceiver setRingtoneReceiver;

   /* PlaylistManager */
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * The playlist shown in the list. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and
    * onServiceConnected may swap in the service's own instance when both hold the same tracks.
    */
   private Playlist playlist;
   private CacheSession cacheLoader;
   /**
    * Set when the refresh spinner is requested before the refresh menu item exists;
    * onCreateOptionsMenu starts the spinner once the item is created.
    */
   private boolean startProgressWhenReady;
   /**
    * The refresh action, or null when the menu has no refresh item.
    */
   private MenuItem refreshMenuItem;
   /**
    * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
    * set.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is up. It is saved across recreation so the dialog and its
    * scroll position come back.
    */
   boolean showingTrackInfo;
   /**
    * Result of Playlist.isExpandable on the track resources. It decides whether the playlist goes
    * through the playlist manager for loading, refreshing and saving.
    */
   private boolean playlistExpandable;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // context menu features
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;

   // progress watcher
   private boolean blinkVisible = false;

   // track info dialog
   AudioItem trackInfoItem;
   /**
    * Running lookup task. It is cancelled in onDestroy and when the progress dialog is cancelled.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Body of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
    */
   private View trackInfoView;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Contents of the track info dialog, kept in fields so onSaveInstanceState can carry them over
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Value reported as bad by the last stream metadata lookup. isNewLastBadHtml compares a
    * stream's uri with it and skips the lookup on a match. It is volatile so a write is visible to
    * other threads.
    */
   volatile String lastBadHtml;

   // miscellaneous
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track to start from the launching intent's AutoPlayTrack extra, read only on first creation;
    * -1 means none. updateAdapter or onServiceConnected, whichever runs first with both playlist
    * and service, uses it once and resets it.
    */
   private int autoPlayTrack = -1;
   /**
    * True on a fresh launch that was not opened from a notification; it makes the first of
    * updateAdapter and onServiceConnected start track 0 if the service is idle.
    */
   private boolean autoPlayPending;
   /**
    * Cache sync task, cancelled in onStop.
    */
   private CacheSyncTask syncTask;

   /******
    * NESTED CLASSES
    ******/
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Runs on the main thread for local broadcasts from the audio service and updates the
       * controls, time, title and list to match.
       */
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts about another playlist, or any broadcast before the service is bound, are
         // ignored, so another screen's playback never changes these controls.
         if (!isPlayingPlaylist()) return;

         if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
            intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

            // valueOf throws if the extra is missing or names an unknown state, so the service
            // must send one of the PlaybackState names.
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
            switch (newState)
            {
               // Preparing: show the service's now-playing text, switch play to pause, stop any
               // paused blink and reset the position display to zero.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updateControlButtons(true);
                  if (progressBlinker != null && timeCurrentView != null)
                  {
                     progressBlinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  // onStop releases seekBar, so it may need to be looked up again here.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updateControlButtons(false);
                  if (progressBlinker != null && timeCurrentView != null)
                  {
                     progressBlinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // A stop blanks the title unless it already shows the no_track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // Playing: refreshPlaybackUi restarts the one-second progressUpdater chain and
                  // the blink is stopped so the time stays visible.
                  refreshPlaybackUi();
                  updateControlButtons(true);
                  if (progressBlinker != null && timeCurrentView != null)
                  {
                     progressBlinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  // Paused: show the play button and blink the current time until playback resumes
                  // or stops.
                  updateControlButtons(false);
                  if (progressBlinker != null)
                  {
                     progressBlinker.start();
                  }
                  break;

               default:
                  break;
            }
            // Every state change redraws the list so each row's state indicator follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The seek bar and time text both show the position from the broadcast; without a
               // seek bar only the text is updated.
               int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text that arrives while the service is
            // stopped blanks the title, unless the title already shows no_track.
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               title = "";
            }
            setTrackTitle(title);
         }
         else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                 && "com.pridetia.britishradio.broadcast.ERROR".equals(action))
         {
            // An ERROR broadcast with a message shows that message in the title line;
            // TRACK_CHANGED passes through with no effect.
            String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
            if (error != null)
            {
               setTrackTitle(error);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         // Both ringtone outcomes leave the screen unchanged.
         String action = intent.getAction();
         if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Applies playlist manager results: a loaded or expanded list replaces `playlist`, and a
       * failed expansion stops the refresh spinner.
       */
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before `playlist` is replaced, so it tells whether the service had no list
            // or was on the old one; only then is the new list pushed to the service below.
            boolean sameTracks = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // Loaded lists always start with repeat OFF and with the shuffle mode from
            // getShuffleMode, whatever setRepeatMode saved.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Radio93249_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // copy the state of the service playlist to our new one where possible
               syncServicePlaylist(playlist);

               // and update the resources view to match the new playlist
               updateAdapter();
               // The loaded list is saved back through the manager, which also sets it as the
               // manager's current playlist.
               savePlaylist();

               if (sameTracks)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // refresh the user interface
               refreshPlaybackUi();
               // If the service is paused on this playlist, the time blink starts again, since
               // refreshPlaybackUi does not start it.
               if (audioService != null && isPlayingPlaylist() &&
                       audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (progressBlinker != null)
                  {
                     progressBlinker.start();
                  }
               }
            }
         }
         else if ("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When the manager reports that no playlist was loaded, the list is rebuilt from the
            // resource arrays through expandPlaylist.
            expandPlaylist();
         }
         else if ("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as PLAYLIST_LOADED but with no save here, because expandPlaylist already
            // asked the manager to save after expanding; the spinner started by expandPlaylist is
            // stopped in every case.
            boolean sameTracks = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Radio93249_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // copy the state of the service playlist to our new one where possible
               syncServicePlaylist(playlist);

               // and update the resources view to match the new playlist
               updateAdapter();

               if (sameTracks)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
         }
         else if ("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // ignore
         }
         else if ("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // This local shadows the statusText field. Only ERROR_EXPANDING needs handling, to
            // stop the spinner started by expandPlaylist.
            String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
               // valueOf throws on a status name PlaylistStatus does not define.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status)
               {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Background task that brings the cache state of the playlist items
    * in line with the cached files and the player.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Screen whose playlist and services the task reads. It must be assigned before execute,
       * because doInBackground dereferences it on the worker thread.
       */
      Radio93249 activity;
      /**
       * Walks the playlist off the main thread and repairs each cache entry against the files on
       * disk and the player state. It returns Boolean.TRUE if any entry was changed, so
       * onPostExecute knows whether to redraw.
       */
      @Override protected Object doInBackground (Object[] objects)
      {
         boolean updateUi = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Cache settings are read once, so the whole pass uses one consistent view of them.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               // When the service plays another list, AudioItem.empty() is used as the current
               // track and all per-track status updates below are skipped.
               boolean sameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentTrack = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // The isCancelled check lets onStop end the pass between items.
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean isCurrentTrack = item.isSameAs(currentTrack);
                     if (activity.audioCacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // The entry says the file is cached, but the file is missing or caching is
                        // off, so the flag is cleared.
                        if (cacheItem.cached)
                        {
                           boolean hasFile = cacheEnabled && activity.audioCacheService != null &&
                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                   new File(activity.audioCacheService.getFilePath(url)).exists();
                           if (!hasFile)
                           {
                              // database says we should have a file but we don't
                              activity.audioCacheService.setItemFlag(url, false);
                              updateUi = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = cacheEnabled && activity.audioCacheService != null &&
                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                   new File(activity.audioCacheService.getFilePath(url)).exists();
                           if (hasFile)
                           {
                              activity.audioCacheService.setItemFlag(url, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           updateUi = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued entries start downloading, except live
                        // streams and items that are not downloadable.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // A PLAYING or STREAMING mark on any track other than the service's
                           // current one is stale and becomes STOPPED.
                           if (!sameTracks || !isCurrentTrack)
                           {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                              updateUi = true;
                           }
                        }
                     }

                     // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                     // player; a stopped service leaves its entry as it is.
                     if (sameTracks && isCurrentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           updateUi = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           updateUi = true;
                        }
                     }
                  }
               }

            }
            else
            {
               // audio service not active, so no track can be the current one
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (activity.audioCacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached)
                        {
                           boolean hasFile = cacheEnabled && activity.audioCacheService != null &&
                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                   new File(activity.audioCacheService.getFilePath(url)).exists();
                           if (!hasFile)
                           {
                              // database says we should have a file but we don't
                              activity.audioCacheService.setItemFlag(url, false);
                              updateUi = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = cacheEnabled && activity.audioCacheService != null &&
                                   cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                   new File(activity.audioCacheService.getFilePath(url)).exists();
                           if (hasFile)
                           {
                              activity.audioCacheService.setItemFlag(url, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           updateUi = true;
                        }
                     }
                  }

               }
            }
         }

         // Boxed because the raw AsyncTask hands results around as Object.
         return new Boolean(updateUi);
      }

      @Override protected void onCancelled ()
      {
      }

      /**
       * Runs on the main thread and redraws the list only if the pass changed something and was
       * not cancelled.
       */
      @Override protected void onPostExecute (Object result)
      {
         Boolean update = (Boolean)result;
         if (!isCancelled() && update && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Blinks the current-time text while playback is paused. Each tick of BlinkTimer flips its
    * visibility, and every place that stops the blinker also forces the view back to visible so it
    * never stays hidden.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run ()
      {
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });


   /******
    * NORMAL METHODS
    ******/

   private String getNowPlayingText (AudioItem item)
   {
      String nowPlaying = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               nowPlaying = title + " (";
               if (hasAlbum)
               {
                  nowPlaying += album;
                  if (hasArtist)
                  {
                     nowPlaying += ", ";
                     nowPlaying += artist;
                  }
                  if (hasYear)
                  {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               }
               else if (hasArtist)
               {
                  nowPlaying += artist;
                  if (hasYear)
                  {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               }
               else if (hasYear)
               {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }
            else
            {
               nowPlaying = title;
            }

            // now append track url if available
            if (item.isRemote())
            {
               if (nowPlaying.length() > 0)
               {
                  nowPlaying += " ";
               }
               nowPlaying += item.uri;
            }
         }
         else
         {
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               nowPlaying = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Takes a sound request (type is one of the *_REQUEST_CODE values) through the storage
    * permission. If the permission is missing, it shows a rationale or asks directly, with the
    * type as the request code, and onRequestPermissionsResult finishes the request. If the
    * permission is granted, the type is mapped to a RingtoneManager type and saved at once. The
    * pending fields are cleared once the request is handled here.
    */
   private void saveToSystemSound (final int type, final int trackIndex)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override public void onClick (DialogInterface dialogInterface, int i)
               {
                  switch (i)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRingtoneType still equals `type` here unless a newer request
                        // replaced it while the dialog was open.
                        ActivityCompat.requestPermissions(Radio93249.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     // Cancel, or any other button, drops the pending request.
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override public void onCancel (DialogInterface dialogInterface)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else
      {
         switch (type)
         {
            case RINGTONE_REQUEST_CODE:
               saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case NOTIFICATION_REQUEST_CODE:
               saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case ALARM_REQUEST_CODE:
               saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing the maximum age
    * on; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist (long maxAgeMillisecs)
   {
      Intent managerIntent = new Intent("com.pridetia.britishradio.Radio93249.PlaylistManager.action.LOAD", null,
              this, Radio93249_PlaylistManager.class);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(managerIntent);
   }

   /**
    * Fills the track info fields for a live stream and swaps the progress dialog for the info
    * dialog. The lookup fields are cleared first so the progress dialog's cancel listener and
    * onSaveInstanceState see that no lookup is running. The dialog work is posted to the handler
    * so it runs on the main thread.
    */
   private void showTrackInfo (final AudioItem item, final ShoutcastInfo shoutcastInfo)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override public void run ()
            {
               removeDialog(DIALOG_PROGRESS);

               // Identity comparison with ShoutcastInfo.empty(). With metadata, the title gets two
               // blank-line-separated parts and a block of status, listener, peak, maximum and
               // bitrate lines; without it, the Shoutcast section stays empty and is hidden.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
               {
                  String newline = System.getProperty("line.separator");
                  String shoutcastTitle = shoutcastInfo.getSongTitle();
                  if (shoutcastTitle.length() > 0)
                  {
                     trackInfoTitle = item.title + newline + newline + shoutcastTitle;
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  StringBuilder builder = new StringBuilder();
                  // A non-zero status is shown as online and zero as offline.
                  builder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                          .append(newline)
                          .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                          .append(newline)
                          .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                          .append(newline)
                          .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                          .append(newline)
                          .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                  trackInfoShoutcast = builder.toString();
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Streams have no tag data, so the artist, album and year sections are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewLastBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Builds a two-button dialog that routes both buttons to the same listener, which tells them
    * apart by the button id.
    */
   private void showPermissionDialog (String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * Shows pause instead of play only when the argument is true and the service is playing this
    * screen's playlist. Example: a Paused broadcast passes false, so play is shown even on this
    * playlist.
    */
   private void updateControlButtons (boolean hasLocalTracks)
   {
      boolean isPlayingPlaylist = hasLocalTracks && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         int visibility = isPlayingPlaylist ? View.GONE : View.VISIBLE;
         playButton.setVisibility(visibility);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         int visibility;
         if (isPlayingPlaylist)
         {
            visibility = View.VISIBLE;
         }
         else
         {
            visibility = View.GONE;
         }
         pauseButton.setVisibility(visibility);
      }
   }

   /**
    * True when the url is non-null and differs from the last bad value. A null url gives false, so
    * onPrepareDialog skips the metadata lookup for it.
    */
   private boolean isNewLastBadHtml (String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /******
    * OVERRIDDEN METHODS
    ******/

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Must be obtained before onStart registers the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio93249_activity_title);

      // Inflates the radio controls into the stub. NO_ID keeps the inflated layout's own id, so
      // R.id.music_controls can still find the bar in onToolbarSwatchReady.
      ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
      if (controlsView != null)
      {
         controlsView.setLayoutResource(R.layout.radio_controls);
         controlsView.setInflatedId(View.NO_ID);
         View radioControls = controlsView.inflate();

         // hide the view if there are no controls to show
         if (radioControls == null)
         {
            controlsView.setVisibility(View.GONE);
         }
      }

      // This activity is the click listener for play, pause and stop; onClick dispatches on the
      // view id.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler; later code uses recyclerView without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only once per instance because -1 marks the unset value.
      if (defaultColor == -1)
      {
         defaultColor = ThemeColors.getAccentColor(this);
      }

      boolean showTrackInfo = false;
      // Restores the track info dialog state. A saved trackInfoItem means a lookup was running, so
      // the info is shown again as well.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
         {
            showTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Puts back the title text that was shown before recreation.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // initialize members from intent
      boolean startedFromNotification = false;
      Intent initialIntent = getIntent();
      if (initialIntent != null)
      {
         // AutoPlayTrack is honoured only on first creation, so a rotation does not restart the
         // chosen track.
         autoPlayTrack = savedInstanceState == null ? initialIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         startedFromNotification = initialIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = savedInstanceState == null && !startedFromNotification;

      // If the manager is not already loading: an expandable playlist is loaded through the
      // manager with a one-day age, or 0 while the track info is being restored. A fixed playlist
      // is built here from the resource arrays and shown at once.
      if (!Radio93249_PlaylistManager.isLoading(this))
      {
         // Initialize the playlist so it can be used in the audio service.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio93249_track_types, R.array.Radio93249_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !showTrackInfo ? MS_PER_DAY : 0L);
         }
         else
         {
            // User does not control playlist, so just show the full list of tracks
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio93249/radio_playlist_461289_504518_93249";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                  R.array.Radio93249_track_files, R.array.Radio93249_track_titles, R.array.Radio93249_track_descriptions, R.array.Radio93249_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            updateAdapter();
         }
      }
      else
      {
         // Load and/or expand if necessary
         if (savedInstanceState == null)
         {
            // Initialize the playlist so it can be used in the audio service.
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio93249_track_types, R.array.Radio93249_track_files);
            needRefreshAction = playlistExpandable;
         }

         // A running expansion gets the spinner; if the menu is not built yet,
         // startRefreshAnimation defers it.
         if (Radio93249_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   public String[] getParentClassNamesArray ()
   {
      // Activities this screen can navigate back to, read from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable ()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled ()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity ()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics ()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics ()
   {
      return getString(R.string.Radio93249_activity_title);
   }

   @Override
   protected void setContentView ()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onBackPressed ()
   {
      super.onBackPressed();
   }

   /**
    * Builds the options menu. Share is promoted to an always-visible icon. Refresh is kept only
    * for expandable playlists, and a spinner requested before the item existed
    * (startProgressWhenReady) is started now.
    */
   @Override
   public boolean onCreateOptionsMenu (Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem action;
      if (showShareAction)
      {
         action = menu.findItem(R.id.share);
         if (action != null)
         {
            action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (action != null)
            {
               action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               action.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The superclass overload gets the inflater and menu to add its own items.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running lookup so its callback cannot show dialogs on a destroyed screen.
    */
   @Override
   protected void onDestroy ()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
   {
      Playlist.RepeatMode repeatMode = null;
      Playlist.ShuffleMode shuffleMode = null;
      boolean handled = false;
      switch (item.getItemId())
      {
         // Always answers with the no_current_track message.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // Stopping goes through a service intent with the service's own stop action.
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         // The shuffle cases leave `handled` false, so the item is also passed to the superclass
         // and its result is returned.
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

         // Repeat choices are applied only when a playlist exists; otherwise the item falls
         // through to the superclass.
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.refresh:
            // The scroll position and playback state are saved before the list is rebuilt, so
            // updateAdapter can scroll back to the same row.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.share:
         {
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote())
               {
                  if (nowPlaying.length() > 0)
                  {
                     nowPlaying += " ";
                  }
                  nowPlaying += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
         }

         default:
            break;
      }

      if (handled)
      {
         return true;
      }
      else
      {
         return (super.onOptionsItemSelected(item));
      }
   }

   @Override
   public boolean onPrepareOptionsMenu (Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a sound request after the storage permission prompt; the request code is the type
    * that saveToSystemSound passed in. The pending request is cleared whether permission was
    * granted or denied.
    */
   @Override
   public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Returning from the write-settings screen: if permission is now granted and a request is
    * pending, it moves on to the storage permission step in saveToSystemSound; otherwise the
    * request is dropped.
    */
   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case SETTINGS_REQUEST_CODE:
            if (canWriteSettings())
            {
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               {
                  saveToSystemSound(pendingRingtoneType, pendingTrackIndex);
               }
            }
            else
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
            break;
         default:
            // not handled
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Colours the control bar with the toolbar swatch when there is one (-1 means none) and tints
    * the controls with the given title colour; -1 falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady (int swatch, int title)
   {
      if (swatch != -1)
      {
         swatchColor = swatch;
         LinearLayout buttonBar = (LinearLayout)findViewById(R.id.music_controls);
         if (buttonBar != null)
         {
            buttonBar.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(title);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance ()
   {
      // Marks that a configuration change is retaining this instance; onPause clears the flag
      // again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Refreshes an expandable playlist after a restart according to the manager's stored status:
    * EXPANDED expands again, SAVED reloads with a one-day age, and any other status leaves the
    * list as it is.
    */
   @Override
   protected void onRestart ()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio93249_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(MS_PER_DAY);
         }
      }
   }

   @Override
   protected void onResume ()
   {
      super.onResume();
   }

   @Override
   protected void onPause ()
   {
      super.onPause();
      // Saved on every pause so updateAdapter can restore the scroll position later.
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Stores the first fully visible row, where -1 (none fully visible or an empty list) becomes 0,
    * together with the playlist's playback state and current index. commit writes synchronously.
    * Nothing is saved before the layout manager exists.
    */
   private void savePlaybackState ()
   {
      if (layoutManager != null)
      {
         int top = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (top == -1)
         {
            top = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(LISTINDEX_KEY, top);
               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Saves the lookup item, dialog texts and flags. The dialog's scroll offset is read from the
    * live view only while it is shown; otherwise the key is left out and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service once per start/stop cycle and the cache service on every start, then
    * registers the three local receivers unless they are already registered. Broadcasts reach this
    * screen only between onStart and onStop.
    */
   @Override
   protected void onStart ()
   {
      super.onStart();
      // Player type preference, read on each start.
      playerType = PodcastPreferences.getPlayerType(this);

      // audio service
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         // This intent goes to bindService, so it reaches the service's binding and not
         // onStartCommand.
         Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
         bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      /* PlaylistManager */
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Brings the title, time and buttons in line with the service, but only when it is playing this
    * screen's playlist. The title is rewritten only when the title view was released. Position -1
    * shows "0:00". While playing, any scheduled progressUpdater is removed before a new one is
    * posted a second later, so only one update chain runs.
    */
   private void refreshPlaybackUi ()
   {
      if ((audioService != null && isPlayingPlaylist()))
      {
         if (audioService.hasCurrentTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String text = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(text);
            if (audioService.isPlaying())
            {
               if (timeCurrentView != null)
               {
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }

         // update the buttons to match the current state
         updateControlButtons(audioService.isPlaying());
      }
   }

   /**
    * Saves an expandable playlist unless a save is already in progress, cancels the sync task,
    * unbinds both services, unregisters every receiver and stops the timers. It releases the title
    * and seek bar views so they are looked up again after the next start.
    */
   @Override
   protected void onStop ()
   {
      super.onStop();

      if (playlistExpandable && !Radio93249_PlaylistManager.isSaving(this))
      {
         // Save current playlist
         savePlaylist();
      }

      if (syncTask != null)
      {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Unbind service
      if (serviceBound)
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      // The cache service is unbound on every stop, matching the unconditional bind in onStart.
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;

      // Stop listening
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      /* PlaylistManager */
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Stop the progress updates and the paused blink; onServiceConnected starts them again once
      // onStart binds.
      if (timeCurrentView != null)
      {
         timeCurrentView.removeCallbacks(progressUpdater);
      }
      if (progressBlinker != null && timeCurrentView != null)
      {
         progressBlinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }

      // Release non-persistent objects
      trackTitleView = null;

      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint ()
   {
   }

   /******
    * INTERFACE CALLBACK METHODS
    ******/
   @Override
   public void onClick (View view)
   {
      // Dispatches control clicks by view id; every service command is sent as an intent carrying
      // the service's own action string.
      int id;
      if (view != null)
      {
         id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service gets this screen's playlist before play, and starts from the
               // playlist's current index, or 0 when there is none.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
               startService(playIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }

         else if (id == R.id.prev)
         {
            // If the service is not on this playlist (or not bound), prev/next only move the local
            // selection and redraw. Otherwise isPlayingPlaylist has already proven audioService
            // non-null for the service intents below.
            if (!isPlayingPlaylist())
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               return;
            }
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            return;
         }
         else if (id == R.id.next)
         {
            if (!isPlayingPlaylist())
            {
               if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               return;
            }
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
            // reports, and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // The starting mode is the playlist's current mode, so each tap moves to the next one.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the row position set by onCreateContextMenu and the group id picks the action;
    * -1 or an unknown group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected (MenuItem item)
   {
      int index = item.getItemId();
      if (index != -1)
      {
         switch (item.getGroupId())
         {
            // Play after caching: builds a PLAY intent for the audio service and a PendingIntent
            // that reloads the playlist, each with its own request code from RequestCodes.next().
            // The cache service then downloads the file and fires the PendingIntent; if it is not
            // bound, a DOWNLOAD intent with the autoplay flag does the same.
            case CONTEXT_MENU_CACHE_PLAY_CACHEABLE:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;
                     Intent serviceIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                     serviceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                     serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null)
                     {
                        serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio93249_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        serviceIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                     }
                     Intent managerIntent = Radio93249_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                     serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                     PendingIntent intent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                     if (intent != null)
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.startDownload(audioItem.uri, false, true, intent);
                        }
                        else
                        {
                           Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", intent);
                           startService(cacheIntent);
                        }
                     }
                     else
                     {
                        // No PendingIntent could be created, so the user is told and the menu
                        // event is still consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            // Download only, with no autoplay, for downloadable non-stream items.
            case CONTEXT_MENU_CACHE_DOWNLOAD_CACHEABLE:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadFile(audioItem.uri);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
               break;

            case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
               // Cancelling needs the bound cache service; there is no intent fallback for it.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            case CONTEXT_MENU_CACHE_DELETE_CACHED:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;

            case CONTEXT_MENU_CACHE_PLAY_TRACK:
            // Both play groups start the chosen row at once through playTrack.
            case 15:
               // An item was chosen, start playing this item
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // The item is recorded first because onPrepareDialog for DIALOG_PROGRESS
                     // reads trackInfoItem to start the lookup.
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_PROGRESS);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_RINGTONE:
               // System sound requests first need write-settings permission (granted by default
               // below API 23); without it the user is sent to the settings screen and
               // onActivityResult continues the request.
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                  {
                     saveToSystemSound(RINGTONE_REQUEST_CODE, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     saveToSystemSound(NOTIFICATION_REQUEST_CODE, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_ALARM:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     saveToSystemSound(ALARM_REQUEST_CODE, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                  }
               }
               break;

            case CONTEXT_MENU_GROUP_SHARE:
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        String currentArtist = getNowPlayingText(audioItem);
                        // Share text for the chosen row, falling back to the theme colour name
                        // when the built text is empty.
                        String text = currentArtist.length() == 0
                              ? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor))
                              : currentArtist;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;

            case CONTEXT_MENU_CACHE_PAUSE_TRACK:
               // Pause and stop act only when the row is the service's current track on this
               // playlist, with autoplay turned off first.
               if (audioService != null && playlist != null &&
                     playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                  startService(intent);
               }
               break;

            case CONTEXT_MENU_CACHE_STOP_TRACK:
               if (audioService != null && playlist != null &&
                     playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                  startService(intent);
               }
               break;

            case CONTEXT_MENU_CACHE_RESET_TRACK:
               // Reset stops playback when the row is the service's current track, and sets the
               // stored progress to 0 whenever the cache service is bound; the list is redrawn if
               // anything changed.
               if (audioService != null && playlist != null)
               {
                  boolean update = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                     }
                     update = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                     update = true;
                  }
                  if (update)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Creates the managed dialogs once; their contents are set in onPrepareDialog each time they
    * are shown.
    */
   @Override
   protected Dialog onCreateDialog (int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                       // Closing the info dialog either way clears showingTrackInfo, so it is not
                       // reopened after recreation.
                       @Override public void onClick (DialogInterface dialogInterface, int i)
                       {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                       @Override public void onCancel (DialogInterface dialogInterface)
                       {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
            return dialog;

         case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               // Cancelling the progress dialog stops the lookup, but only if a task is running.
               @Override public void onCancel (DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Fills the info dialog from the trackInfo fields, or starts the lookup when the progress
    * dialog is shown.
    */
   @Override
   protected void onPrepareDialog (int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // An empty title shows the track_has_no_title text.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, Shoutcast, description) is shown with its heading
            // and divider only when its text is non-empty; otherwise all three views are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            // SHOUTCAST TRACK INFO
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // delay so that scrollview is sized properly after text has been applied
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override public void run ()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }

               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_PROGRESS)
      {
         // Starts the lookup for trackInfoItem. Live streams use StreamMetadataTask unless their
         // uri matches the last bad value, assets use AssetInfoTask, and other items use
         // StreamInfoTask. Without an item the progress dialog is simply removed.
         final AudioItem audioItem = trackInfoItem;
         if (audioItem != null)
         {
            if (audioItem.type.isLiveStream())
            {
               // skip the lookup for a stream whose info page already failed
               if (!isNewLastBadHtml(audioItem.uri))
               {
                  showTrackInfo(audioItem, ShoutcastInfo.empty());
                  return;
               }

               trackInfoItem = audioItem;
               StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
               {
                  // A bad value reported by the task is remembered so the next request for that
                  // stream skips the lookup.
                  @Override public void onMetadataLoaded (ShoutcastInfo shoutcastInfo, String badHtml)
                  {
                     if (badHtml != null)
                     {
                        lastBadHtml = badHtml;
                     }
                     notifyStreamInfo(audioItem, shoutcastInfo);
                  }

                  public Context getContext ()
                  {
                     return Radio93249.this;
                  }

                  public void notifyStreamInfo (AudioItem item, ShoutcastInfo shoutcastInfo)
                  {
                     showTrackInfo(item, shoutcastInfo);
                  }
               };
               trackInfoTask = new StreamMetadataTask(listener);
               trackInfoTask.execute(audioItem.uri);
            }
            else
            {
               trackInfoItem = audioItem;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
               {
                  @Override
                  public void onTrackInfoLoaded (AudioItem details)
                  {
                     notifyInfo(audioItem, details);
                  }

                  public Context getContext ()
                  {
                     return Radio93249.this;
                  }

                  // Clears the lookup fields and posts the dialog swap to the main thread with the
                  // details found.
                  public void notifyInfo (final AudioItem item, final AudioItem info)
                  {
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run ()
                           {
                              removeDialog(DIALOG_PROGRESS);
                              trackInfoTitle = item.title;
                              // No tags read: the artist, album and year stay empty.
                              trackInfoArtist = (info != null && info.artist != null) ? info.artist : "";
                              trackInfoAlbum = (info != null && info.album != null) ? info.album : "";
                              trackInfoYear = (info != null && info.year != null) ? info.year : "";
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                           }
                        });
                     }
                  }
               };

               if (audioItem.isAsset())
               {
                  trackInfoTask = new AssetInfoTask(listener);
                  try
                  {
                     String url = audioItem.uri;
                     String folder = (playlist != null) ? playlist.folder : null;
                     // Assets live under the playlist folder when one is set. Example: folder
                     // "music" and uri "a.mp3" open "music/a.mp3"; with a null or empty folder the
                     // uri is used as is.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     AssetFileDescriptor descriptor = getAssets().openFd(path);
                     trackInfoTask.execute(descriptor);
                  }
                  catch (IOException e)
                  {
                     // The asset could not be opened, so the lookup is dropped and only the
                     // progress dialog is removed; no info dialog appears.
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run ()
                           {
                              removeDialog(DIALOG_PROGRESS);
                           }
                        });
                     }
                  }
               }
               else
               {
                  trackInfoTask = new StreamInfoTask(listener);
                  trackInfoTask.execute(audioItem.uri);
               }
            }
         }
         else
         {
            // Nothing to look up, so the progress dialog is closed on the next main-thread pass.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run ()
                  {
                     removeDialog(DIALOG_PROGRESS);
                  }
               });
            }
         }
      }
   }

   @Override
   public void onDelayedAdLoad ()
   {
      // Reloads the content ad once the superclass reports it may load.
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /******
    * FRAMEWORK CALLBACK METHODS
    ******/
   @Override
   public void onItemClick (int index)
   {
      // A negative index means no row, so nothing is played.
      if (index < 0)
      {
         return;
      }
      playTrack(index);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the per-row menu. Each entry's item id is the row position so onContextItemSelected
    * knows which track to use. The ringtone entry also needs telephony, and an invalid position
    * gives an empty menu.
    */
   @Override
   public void onCreateContextMenu (ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /******
    * HELPER METHODS
    ******/
   private void saveRingtone (int track, int saveType)
   {
      // Hands the track to SetRingtoneService after these checks: external storage mounted, a
      // playlist and valid index, not a live stream, and telephony for a ringtone. Each failed
      // check shows a message instead. The service's answer arrives through SetRingtoneReceiver.
      String storage = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(storage))
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(saveType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasTelephony())
               {
                  if (saveType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }
               }

               Intent serviceIntent = new Intent(this, SetRingtoneService.class);
               serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
               serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", saveType);
               startService(serviceIntent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(saveType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looks up the time view on demand, since onStop and early broadcasts can find it unset.
    */
   private void setCurrentTimeText (String text)
   {
      if (timeCurrentView == null)
      {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   /**
    * Display the name of the current track
    * in the display at the top of the screen
    *
    * @param  title the string whose value is to be displayed.
    */
   private void setTrackTitle (String title)
   {
      // Recorded even when the view is missing, so the text can be saved and restored.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Play a specific track
    */
   private void playTrack (int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      // Find the specified track in the list.
      AudioItem item = null;
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      // The item is taken from the adapter, so playback needs an adapter even when the playlist
      // exists.
      item = adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
         intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
         startService(intent);
         trackTitleView = null;
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * True only when the service is bound and holds the same tracks as this screen's playlist; most
    * controls use it to decide between service commands and local changes.
    */
   private boolean isPlayingPlaylist ()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Accepts only the three RingtoneManager types and throws for any other value.
    */
   private String getRingtoneTypeName (int type)
   {
      int resId = 0;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private boolean canWriteSettings ()
   {
      // Below API 23 write-settings is granted at install, so only newer versions ask
      // Settings.System.canWrite.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   private boolean hasTelephony ()
   {
      // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no phone
      // radio.
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Records the request and explains why write-settings is needed. OK opens this package's system
    * write-settings page for a result under SETTINGS_REQUEST_CODE; cancel or back drops the
    * request.
    */
   private void requestWriteSettingsPermission (final int type, final int track)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = track;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick (DialogInterface dialogInterface, int i)
         {
            switch (i)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                  startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel (DialogInterface dialogInterface)
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      };

      showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Empty or null texts show nothing.
    */
   private void showToast (String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor ()
   {
      return false;
   }

   /**
    * Sets the tint from the given colour, or from the toolbar theme's primary colour when it is -1
    * (keeping the old tint if the theme attribute does not resolve). It then derives the accent
    * from the theme and tints the play, pause and stop icons and the title and time text.
    */
   private void applyThemeColors (int color)
   {
      if (color == -1)
      {
         int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            tintColor = color;
         }
      }
      else
      {
         tintColor = color;
      }
      accentColor = tintColor;

      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), tintColor);
      }

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(tintColor);
      }

      TextView time = (TextView)findViewById(R.id.time_current);
      if (time != null)
      {
         time.setTextColor(tintColor);
      }

      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null)
      {
         stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Creates the adapter on first use, with this activity as its click and context-menu listener,
    * or swaps the playlist into the existing one, and then scrolls to the saved row. It then runs
    * the one-time autoplay: the requested track, or track 0 when autoPlayPending is set, if the
    * service is stopped or paused on another playlist. When the service is not bound yet,
    * onServiceConnected does this instead.
    */
   private void updateAdapter ()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         Playlist newPlaylist = playlist;
         RecyclerView.Adapter newAdapter = new AudioListAdapter(this, this, this,
               newPlaylist, R.layout.audio_list_row_radio93249);
         recyclerView.setAdapter(newAdapter);
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         int listIndex = sharedPreferences.getInt(LISTINDEX_KEY, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay never interrupts the service while it is playing, or while it is paused on
            // this same playlist.
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !sameTracks))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            if (!autoPlayPending)
            {
               return;
            }
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !sameTracks))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Shared preferences file holding the saved shuffle and repeat modes.
    */
   private SharedPreferences getAudioPreferences ()
   {
      return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Returns the saved mode if there is one, else the playlist's, else the service's, else
    * SEQUENTIAL. A saved name that ShuffleMode does not define makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode ()
   {
      // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPreferences();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Applies the shuffle mode to both the local and the service playlist, stores it as
    * PLAYLIST_MODE and shows the optional message.
    */
   private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Applies the repeat mode to the service and the local playlist and stores it as REPEAT_MODE;
    * playlists loaded or expanded later still start with repeat OFF.
    */
   private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Copies the current track and player state of the service playlist into the given playlist
    * and hands it to the audio service.
    */
   private void syncServicePlaylist (Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }
               int trackIndex = servicePlaylist.getCurrentIndex();
               // Example: the service is on index 4 but its current item is now at index 2 of the
               // new list, so indexOf gives 2; an item not found gives -1 and the index is left as
               // it was.
               if (trackIndex == -1 ||
                     !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceTrack = audioService.getCurrentItem();
                  if (serviceTrack != null)
                  {
                     trackIndex = newPlaylist.indexOf(serviceTrack);
                     if (trackIndex == -1)
                     {
                        trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            // The new list takes the service's playback state, so the rows show the right play or
            // pause marks.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Builds a fresh playlist from the playlist path, sets it as the manager's current playlist and
    * asks the manager to expand it from the resource arrays and save the result. The spinner runs
    * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist ()
   {
      Intent managerIntent = new Intent("com.pridetia.britishradio.Radio93249.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio93249_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio93249/radio_playlist_461289_504518_93249";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio93249_PlaylistManager.setCurrentPlaylist(expander.build());
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93249_track_files);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93249_track_titles);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93249_track_descriptions);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93249_track_types);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(managerIntent);
      startRefreshAnimation();
   }

   /**
    * Before the menu exists, the request is remembered and onCreateOptionsMenu starts the spinner
    * later.
    */
   private void startRefreshAnimation ()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation ()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Updates the seek bar and time from the service and reposts itself one second later only while
    * playing, so the chain ends on pause or stop. A position of -1 shows "0:00". It reposts on the
    * seek bar when there is one and on the time view otherwise.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run ()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * The manager reads the list from setCurrentPlaylist and not from the intent, so the static
    * current playlist must be set before the service is started.
    */
   private void savePlaylist ()
   {
      Intent managerIntent = new Intent("com.pridetia.britishradio.Radio93249.PlaylistManager.action.SAVE", null,
            this, Radio93249_PlaylistManager.class);
      managerIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Radio93249_PlaylistManager.setCurrentPlaylist(playlist);
      startService(managerIntent);
   }

   /* Handle service connections (user interface binding) */
   {
      // This instance initializer runs before onCreate, so both connections exist by the time
      // onStart binds.
      audioServiceConnection = new ServiceConnection()
      {
         @Override
         public void onServiceConnected (ComponentName className, IBinder service)
         {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Resumes the paused-time blink when binding finds the service paused on this
            // playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
               if (progressBlinker != null)
               {
                  progressBlinker.start();
               }
            }

            if (playlist != null && audioService != null)
            {
               // Give the service our playlist if it has none; if it has a matching
               // one, adopt it so the list reflects the service's state.
               Playlist servicePlaylist = audioService.getPlaylist();
               // The service gets this playlist if it has none; if it already holds the same
               // tracks, this screen adopts the service's instance so the list shows the service's
               // current state.
               if (servicePlaylist == null || servicePlaylist.size() == 0)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
               // Same autoplay rule as updateAdapter; whichever of the two runs with both playlist
               // and service clears the flags, so the other does nothing.
               boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameTracks);
               if (autoPlayTrack >= 0)
               {
                  if (mayStart)
                  {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               }
               else if (autoPlayPending)
               {
                  if (mayStart)
                  {
                     playTrack(0);
                  }
                  autoPlayPending = false;
               }
            }
         }

         @Override
         public void onServiceDisconnected (ComponentName className)
         {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
         }
      };

      cacheServiceConnection = new ServiceConnection()
      {
         @Override
         public void onServiceConnected (ComponentName className, IBinder service)
         {
            // Selects the shared cache database file, then calls mergeAndDelete with this screen's
            // own cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93249_cache.dat");
         }

         @Override
         public void onServiceDisconnected (ComponentName className)
         {
            cacheServiceBound = false;
            cacheLoader = null;
         }
      };
   }

   /**
    * Gives "radio_event", the lower-cased activity type followed by "_event".
    */
   private static String getAnalyticsEventName ()
   {
      return "Radio".toLowerCase() + "_event";
   }

}
