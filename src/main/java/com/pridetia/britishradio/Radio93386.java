/*
 * Runs a radio station list screen. It shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors playback state in play, pause
 * and stop controls, a title line and a blinking time display. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by
 * Radio93386_PlaylistManager, whose broadcasts hand the result back through its static current
 * playlist. Service connections, local broadcast receivers and lifecycle callbacks all share the
 * playlist and audioService fields, so most actions first check that the service holds an
 * equivalent list. Context menu actions pass through permission requests, metadata tasks and
 * managed dialogs before reaching the services.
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

/**
 * Implements the row click and context menu callbacks of AudioListAdapter and the click listener
 * of the transport buttons. onCreate registers this activity as the listener of each button it
 * finds, and onClick dispatches on the view id.
 */
public class Radio93386 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
   private static boolean enabled = true;
   /**
    * Shared by all instances of the screen; isParentReachable passes it this activity and the
    * string "material" to decide whether a parent activity can be reached.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
   /**
    * -1 means no theme color was given; onCreate replaces it with ThemeColors.getAccentColor, and
    * the share fallback text passes it to ThemeColors.getColorName.
    */
   int themeColor = -1;
   /**
    * Text shown by the track info dialog (id 2). showTrackInfo or the TrackInfoTask listener fills
    * these fields, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
    * across recreation so the dialog can be rebuilt with the same content.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata is being fetched while the progress dialog (id 3) is up. When it is
    * non-null, onPrepareDialog starts a task for it and onCreate treats info as being shown. It is
    * cleared when the fetch finishes, fails or is cancelled.
    */
   AudioItem pendingTrackItem;
   /**
    * The running metadata fetch, kept so that the progress dialog's cancel listener and onDestroy
    * can cancel it.
    */
   TrackInfoTask metadataTask;
   /**
    * Last URL whose stream metadata came back as bad HTML or failed. isDifferentFromBadHtml
    * refuses to fetch that URL again, and the value is carried through saved state.
    */
   volatile String lastBadHtml;
   /**
    * Vertical scroll offset of the track info dialog's description. It is reset to 0 for each new
    * item and read back from the live view in onSaveInstanceState.
    */
   int trackInfoScrollY;
   // pending "set as" request
   private int pendingRequestCode = -1;
   /**
    * Row index paired with pendingRequestCode. Both are -1 when no set-as request is waiting, and
    * every decline, cancel or completion path resets the two together.
    */
   private int pendingRequestArg = -1;
   /**
    * Swatch primary color from onToolbarSwatchReady, used as the background of the controls
    * holder.
    */
   private int toolbarColor;
   private int textColor = -536870913;
   private int accentColor = -536870913;
   // save current screen rotation
   private int displayRotation = -1;
   // auto play assistance
   private int autoPlayTrack = -1;
   private boolean autoPlayOnStart;
   // recycler view
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   // menu
   private MenuItem refreshMenuItem;
   /**
    * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
    * starts the animation once refreshMenuItem is found. needRefreshAction keeps the refresh item
    * in the menu and is true only for expandable playlists. Both are saved across recreation.
    */
   private boolean progressWhenReady;
   private boolean needRefreshAction;
   // track info stuff
   private View trackInfoView;
   /**
    * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   // toast
   private Toast toast = null;
   /**
    * The list currently shown. The playlist manager receiver replaces it wholesale, and
    * onServiceConnected may assign it the instance returned by audioService.getPlaylist().
    */
   private Playlist playlist;
   /**
    * True when the playlist manager loads and expands the playlist instead of it being built from
    * resources. It decides how onCreate loads the list, whether onStop saves it and what onRestart
    * reloads.
    */
   private boolean playlistExpandable;
   // lifecycle stuff
   private boolean retainingConfig;
   private String statusText;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it from
    * task callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();
   // services
   private AudioService audioService;
   /**
    * Binding callback for AudioService. On connect it stores the service, refreshes the controls,
    * then reconciles playlists: a service with no list or an empty list takes this activity's
    * list, and a service already on an equivalent list lends its instance to the activity and the
    * adapter. Pending auto play is then run or dropped.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service)
      {
         // The service object is read from the binder's serviceRef. If get() yields null,
         // audioService stays null, and the checks that follow skip all service work.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlayerUi();
         // if we have a service and the playlist is playing
         if (audioService != null && isPlaylistPlaying())
         {
            // if audio is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
               // The receiver starts the blinker for stopped, playing and preparing states and
               // stops it for paused; this applies the paused rule to the state found at connect
               // time.
               if (blinker != null)
               {
                  blinker.stop();
               }
            }
         }
         // if all the stuff we need is ready
         if (playlist != null && audioService != null)
         {
            // The reconciliation needs both a playlist and a service, so if the playlist is still
            // loading it runs later in the playlist receiver instead.
            Playlist servicePlaylist = audioService.getPlaylist();
            // if audio service has no playlist
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               // set it to the activity's playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // use the playlist from the audio service
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               // get the adapter
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               // The adapter is switched to the service's list too, so the rows reflect the
               // service's current index and state.
               if (adapter != null)
               {
                  // use the playlist from the audio service
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // auto play only starts a stopped service, or one paused on another list
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Example: a stopped service is idle; a service paused on this list is not idle, so
            // its pause is kept; a service paused on another list is idle, and the requested track
            // starts on this list.
            boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameList);
            // if an auto play track was requested
            if (autoPlayTrack >= 0)
            {
               if (idle)
               {
                  playTrack(autoPlayTrack);
               }
               // Both requests are cleared whether or not playback started, so a later connect or
               // refreshPlaylistView does not replay them.
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            // else if we're supposed to auto play from the beginning
            else if (autoPlayOnStart)
            {
               if (idle)
               {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         // Only the flag is cleared here; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };
   /**
    * Binding callback for AudioCacheService, which onStart binds and onStop unbinds. On each
    * connect it selects the shared cache file and calls mergeAndDelete with this screen's own
    * cache file name.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // select the cache file
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio93386_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         loadingTask = null;
      }
   };
   // context menu options
   private boolean ringtoneEnabled = false;
   /**
    * These flags decide which set-as and share entries onCreateContextMenu adds and which branches
    * onContextItemSelected acts on. As initialized, only share is on and the share menu item is
    * shown.
    */
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * onStart registers these receivers with the local broadcast manager, and onStop unregisters
    * them and sets them to null. The null checks in onStart keep a receiver from being registered
    * twice.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   // cache service
   private boolean cacheBound;
   private CacheSession loadingTask;
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheSyncTask;
   /**
    * serviceBound is true from onServiceConnected until the service is unbound. serviceBinding
    * marks a bind request in flight so that onStart does not issue a second one. onStop clears
    * both only when the service is bound.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   // local broadcast manager
   private LocalBroadcastManager broadcastManager;
   /**
    * Read from the podcast preferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Each run toggles the time view's visibility, which makes the clock blink. The receiver starts
    * the blinker for stopped, playing and preparing states, and it is stopped on pause, in
    * onServiceConnected and in onDestroy.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   private boolean blinkVisible = false;
   /**
    * These views are looked up lazily and cached. onStop sets trackTitleView and seekBar to null
    * so they are fetched again, which also lets updatePlayerUi rewrite the title.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   // play, pause and stop buttons
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   // update the progress bar and current time display
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Reposts itself one second later only while the service reports playing, so the chain
         // ends by itself on pause or stop. updatePlayerUi removes pending copies before posting
         // to keep a single chain. A position of -1 is shown as 0:00.
         if (audioService != null)
         {
            // if we have the seek bar
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // if we have a valid position
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               // if we're still playing
               if (audioService.isPlaying())
               {
                  // call again in one second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               int position = audioService.getPosition();
               // if we have a valid position
               if (position != -1)
               {
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  setCurrentTime("0:00");
               }
               // if we're still playing
               if (audioService.isPlaying())
               {
                  // call again in one second
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for one item: the title, then artist, album and year in parentheses
    * joined by commas with empty parts left out, then the URI for remote items. Example: title
    * "Morning", artist "Host", no album, year "2001" and remote URI u give "Morning (Host, 2001)
    * u". With no title only the URI is used.
    */
   private String buildShareText(AudioItem item)
   {
      String shareText = "";
      if (item != null)
      {
         String rawTitle = item.title;
         if (rawTitle != null && rawTitle.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
               rawTitle += " (";
               if (hasArtist)
               {
                  rawTitle += artist;
                  if (hasAlbum)
                  {
                     rawTitle += ", " + album;
                  }
                  if (hasYear)
                  {
                     rawTitle += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  rawTitle += album;
                  if (hasYear)
                  {
                     rawTitle += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  rawTitle += year;
               }
               rawTitle += ")";
            }
            // if item has a url
            if (item.isRemote())
            {
               // if raw title is not empty
               if (rawTitle.length() > 0)
               {
                  rawTitle += " ";
               }
               rawTitle += item.uri;
            }
            shareText = rawTitle;
         }
         else
         {
            // track has no title, does it have a url?
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               shareText = item.uri;
            }
         }
      }
      // The result always passes through the listening_to format string, including when it is
      // empty.
      shareText = getString(R.string.listening_to, shareText);
      return shareText;
   }

   /**
    * Row tap from the adapter; a negative index is ignored and any other index is played through
    * playTrack.
    */
   @Override
   public void onItemClick(int itemIndex)
   {
      // if item is valid
      if (itemIndex >= 0)
      {
         // play the item
         playTrack(itemIndex);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   // request play, pause and stop buttons
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         // Dispatches on the view id; a view whose id is not listed here is ignored.
         int viewId = view.getId();
         if (viewId == R.id.play)
         {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist. The command goes through
            // startService with the service's own action and class.
            if (audioService != null)
            {
               // set the playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               // start play on the service
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // set the track's index
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
               // set the player type
               intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
               // send the event to the audio service
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            // Pause and stop are sent to the service whichever list it holds, unlike prev and
            // next.
            if (audioService != null)
            {
               // pause the playlist on the audio service
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               // stop the playlist on the audio service
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // if the playlist is playing, ask the service; otherwise move the playlist itself
            if (isPlaylistPlaying())
            {
               // play the previous track on the service
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // When the service is on another list, prev and next only move this playlist's
               // cursor, so the next play starts from there; the rows are rebound to show the new
               // current index.
               playlist.previous();
               // calling notifyDataSetChanged on the adapter forces the recycler view
               // to rebind to the data
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else if (viewId == R.id.next)
         {
            // if the playlist is playing
            if (isPlaylistPlaying())
            {
               // play the next track on the service
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // make sure adapter isn't null
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on SHUFFLE
            // or SEQUENTIAL. The current mode is read through getShuffleMode, so a saved
            // preference wins over the playlist's own field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // if shuffle mode is off
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               // turn shuffle on
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               // turn shuffle off
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // Each press moves on from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode.
            // With no playlist it starts from OFF, so the first press selects ONE_TRACK.
            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               }
               break;
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               }
               break;
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               }
               break;
            }
         }
      }
   }

   /**
    * Second step of a set-as request, taken once write-settings access is available. It stores the
    * request first, because the permission answers arrive in later callbacks that read the pending
    * fields. If storage writing is already granted it runs setAsSound at once; otherwise it asks
    * for the permission, showing a rationale dialog first when the platform says one is due.
    */
   private void requestSetAsPermission(int requestCode, int itemIndex)
   {
      pendingRequestCode = requestCode;
      pendingRequestArg = itemIndex;

      // ask permission to write to external memory
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // if rationale is needed
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // OK requests the permission with the stored code, so onRequestPermissionsResult sees
            // 1, 2 or 3. Cancel, any other button and a dismissal drop the pending request.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                          switch (which)
                          {
                             case DialogInterface.BUTTON_NEGATIVE:
                                // reset pending permissions request codes
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                             case DialogInterface.BUTTON_POSITIVE:
                                // ask write external storage permission
                                ActivityCompat.requestPermissions(Radio93386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                             default:
                                // reset pending permissions request codes
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                          // reset pending permissions request codes
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                       }
                    });
         }
         else
         {
            // ask write external storage permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // request codes: 1 ringtone, 2 notification, 3 alarm
         switch (requestCode)
         {
            case 1:
               {
                  setAsSound(itemIndex, 1);
               }
               break;
            case 2:
               {
                  setAsSound(itemIndex, 2);
               }
               break;
            case 3:
               {
                  // Request codes map to sound types as 1 → 1, 2 → 2 and 3 → 4; for example,
                  // request code 3 (alarm) becomes sound type 4.
                  setAsSound(itemIndex, 4);
               }
               break;
            default:
               // ignore this request code
               break;
         }
         // reset pending permissions request codes
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml. Example: after a failure on URL
    * a, the call returns false for a and true for b. A null URL always gives false, so an item
    * without a URI never starts a stream fetch.
    */
   private boolean isDifferentFromBadHtml(String url)
   {
      boolean different = false;
      if (url != null)
      {
         if (!url.equals(lastBadHtml))
         {
            different = true;
         }
      }
      return different;
   }

   /**
    * Asks the playlist manager service to load this screen's saved playlist file, with the largest
    * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      // get an intent to load the playlist
      Intent intent = new Intent("com.pridetia.britishradio.Radio93386.PlaylistManager.action.LOAD", null,
              this, Radio93386_PlaylistManager.class);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93386_playlist.json");
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Final step of a stream fetch and the fallback for failed fetches. It clears the task state at
    * once, then on the UI thread closes the progress dialog, fills the track info fields and shows
    * dialog 2. With real stream info, the title gets the stream's song title after a blank line,
    * plus a block of status, listener and bitrate lines; otherwise only the item's title and
    * description are shown.
    */
   private void showTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      // clear tasks
      metadataTask = null;
      pendingTrackItem = null;
      // queue display on UI thread
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               String shoutcastText;
               // if we got info and it's not the empty object
               if (info != null && info != ShoutcastInfo.empty())
               {
                  // Two separators put a blank line between the station title and the stream's
                  // song title.
                  String separator = System.getProperty("line.separator");
                  // if we got a stream title
                  trackInfoTitle = info.getSongTitle().length() > 0
                          ? item.title + separator + separator + info.getSongTitle()
                          : item.title;
                  // A status of 0 selects the offline string, and any other value selects the
                  // online string.
                  shoutcastText = getString(info.status != 0 ?
                          R.string.metadata_status_online : R.string.metadata_status_offline) +
                          separator +
                          getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners) +
                          separator +
                          getString(R.string.metadata_peak_listeners,
                                  info.peakListeners) +
                          separator +
                          getString(R.string.metadata_max_listeners,
                                  info.maxListeners) +
                          separator +
                          getString(R.string.metadata_bitrate,
                                  info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  shoutcastText = "";
               }
               // set shoutcast info
               trackInfoShoutcast = shoutcastText;
               // there's no artist, album or year with a radio station
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Each new item opens the dialog at the top of its description.
               trackInfoScrollY = 0;
               // show the track info
               showingTrackInfo = true;
               showDialog(2);
               isDifferentFromBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Hands a newly loaded or expanded list to the service while keeping its place. If the
    * service's list does not match the activity's playlist field (already the new list at both
    * call sites), the new list must be isSameAs the service's, or the method returns and leaves
    * the service untouched. The service's current track is then found in the new list: by the
    * service's index if that slot still holds its current item, otherwise by item, then by URI,
    * and it becomes current when the index is valid.
    */
   private void synchronizePlaylist(Playlist newPlaylist)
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
               // find the service's current track in the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // Example: the service is at index 4, but slot 4 now holds another item after
               // reordering; the lookup by item, then by URI, finds the playing track at its new
               // position, say 7.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied to the new list before the list is installed, so the
            // rows show the same state as before.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * True only when the cache service is connected, the name is non-empty and the path the cache
    * service maps it to exists on disk. CacheSyncTask calls it with item URIs.
    */
   private boolean cachedFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio93386_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Parent activity class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      // parent classes
      String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
      return parentClassNames;
   }

   @Override
   protected boolean isDetailActivity()
   {
      // this is a main activity
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Access
    * is checked again with canWriteSettings instead of reading the result code. If access was
    * granted and a set-as request is still pending, the flow continues to the storage permission
    * step; otherwise the pending request is dropped. All codes also go to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // write settings permission request
      if (requestCode == 50)
      {
         // if permission granted
         if (canWriteSettings())
         {
            // if there's a pending "set as" request
            if (pendingRequestCode != -1 && pendingRequestArg != -1)
            {
               requestSetAsPermission(pendingRequestCode, pendingRequestArg);
            }
         }
         else
         {
            // reset pending permissions request codes
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Builds the screen in a fixed order: the controls stub, the buttons, the list, the theme
    * color, saved state, the launch extras and then the playlist. An expandable playlist is
    * requested from the playlist manager; any other playlist is built at once from resource
    * arrays. When the manager is already busy nothing new is started, and its broadcasts deliver
    * the list later. Services are bound in onStart, so auto play waits for the connection or for
    * refreshPlaylistView.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // get a local broadcast manager
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio93386_activity_title);

      // inflate the controls stub
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // radio_controls is inflated into the music_controls stub; if nothing is inflated the stub
      // is hidden.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // get the play button
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      // if the play button is present
      if (playButton != null)
      {
         // Each button found gets this activity as its click listener; a button missing from the
         // layout is skipped.
         playButton.setOnClickListener(this);
      }
      // get the pause button
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      // if the pause button is present
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      // get the stop button
      if (stopButton == null)
      {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      // if the stop button is present
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // if the theme color wasn't specified
      if (themeColor == -1)
      {
         // use the default color
         themeColor = ThemeColors.getAccentColor(this);
      }
      boolean showingInfo;
      // if we have saved state
      if (savedInstanceState != null)
      {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A fetch that was in progress when the activity was recreated counts as showing info,
         // which makes the playlist load below use a maximum age of 0.
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
         {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The last title line is restored before the service reconnects.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         showingInfo = false;
      }
      boolean fromNotification;
      // get the launching intent
      Intent intent = getIntent();
      // if there is a launching intent
      if (intent != null)
      {
         // get the auto play track
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         // get the from notification flag
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      else
      {
         fromNotification = false;
      }
      // Auto play requests apply only on a fresh start, so a recreated activity never restarts
      // playback. Example: a first launch sets autoPlayOnStart, while a launch with
      // fromNotification set to true, or any recreation, does not.
      autoPlayOnStart = (savedInstanceState == null && !fromNotification);
      // if playlist manager is not busy loading or expanding
      if (!Radio93386_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandability is decided from the track type and file arrays, by the rule inside
         // Playlist.isExpandable.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio93386_track_types, R.array.Radio93386_track_files);
         // if playlist supports expansion
         if (playlistExpandable)
         {
            // show the refresh action
            needRefreshAction = true;
            // The maximum age is 86400000 ms (one day) normally and 0 when the track info dialog
            // is up or its fetch was pending.
            loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
         }
         else
         {
            // A non-expandable list is built here from the four resource arrays, with automatic
            // expansion, the current shuffle mode, repeat OFF and this class as owner, and shown
            // at once; auto play can run from refreshPlaylistView if the service is already bound.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio93386/radio_playlist_461289_504518_93386";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Radio93386_track_files,
                    R.array.Radio93386_track_titles,
                    R.array.Radio93386_track_descriptions,
                    R.array.Radio93386_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // if this is first fresh start
         if (savedInstanceState == null)
         {
            // On a fresh start while the manager is busy, the flags still have to be computed;
            // after recreation they came from saved state.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93386_track_types,
                    R.array.Radio93386_track_files);
         }
         // if playlist is expanding
         if (Radio93386_PlaylistManager.isExpanding(this))
         {
            // If the menu has not been created yet, this only sets progressWhenReady.
            startRefreshAnimation();
         }
      }
      // handle hardware volume keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // get the display
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // handle rotation
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      // apply theme colors
      applyThemeColors(-1);
   }

   /**
    * Creates the managed dialogs. Dialog 2 is the track info dialog, whose view is kept in
    * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its children. Dialog
    * 3 is the indeterminate progress dialog shown while metadata loads. Content is filled in
    * onPrepareDialog each time a dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // track info
         case 2:
         {
            // A new view is inflated each time the dialog is created, so trackInfoView always
            // refers to the live dialog's content.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // dialog is done showing
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // dialog is done showing
                  showingTrackInfo = false;
               }
            }).create();
         }
         // getting track info
         case 3:
         {
            // make a progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog(3) creates a new one and starts a new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // if there is a metadata task
                  if (metadataTask != null)
                  {
                     // cancel it
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * Context entries carry the action in their group id and the row in their item id, as
    * onCreateContextMenu adds them. Example: Share on row 5 is added as group 4, item 5, so this
    * reads index 5 and takes the share branch. Each group listed returns true even when its guard
    * fails; other groups and an id of -1 go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // get the menu item ID
      int itemIndex = item.getItemId();
      // if we got an ID
      if (itemIndex != -1)
      {
         Intent sendIntent = null;
         switch (item.getGroupId())
         {
            // alarm sound
            case 3:
            {
               // Set-as entries (groups 1, 2 and 3) first need system write-settings access.
               // Without it, the request is stored and the settings screen is offered, and the
               // flow continues in onActivityResult.
               if (alarmEnabled)
               {
                  // if we can write system settings
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(3, itemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, itemIndex);
                  }
               }
            }
            break;
            // download and play
            case 11:
            {
               // Live streams and items that are not downloadable are skipped with no message.
               if (playlist != null)
               {
                  // get the audio item from the list
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  // if the audio item is not null and not a stream
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     // get a unique request code
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;
                     // create an intent to play the playlist
                     Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                     // The play intent is built in advance and given to the cache service to send
                     // later. It carries the row, the player type, the playlist id, the playlist
                     // manager's action prefix, the title when present, and a PendingIntent that
                     // reloads this screen's playlist file.
                     playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemIndex);
                     playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null)
                     {
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                             Radio93386_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                     }
                     // create an intent to reload the playlist
                     Intent playlistLoadIntent = Radio93386_PlaylistManager.createLoadIntent(this, "Radio93386_playlist.json");
                     playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                             PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                     // create a pending intent from the playIntent
                     PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     // The download goes straight to the bound cache service; when that service is
                     // not bound, it goes through a DOWNLOAD intent with the same URI and autoplay
                     // PendingIntent.
                     if (pendingPlayIntent != null)
                     {
                        // if we have an audio cache service
                        if (audioCacheService != null)
                        {
                           // start the download
                           audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                           // queue the download with the AudioCache service
                           Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                           intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
            // download only
            case 12:
            {
               // Same checks as download-and-play, but no play intent is attached, so the file is
               // only stored.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     // if we have an audio cache service
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadFile(audioItem.uri);
                     }
                     else
                     {
                        // queue the download with the AudioCache service
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
            }
            break;
            // cancel download
            case 13:
            {
               // Cancelling needs a bound cache service; this branch has no intent fallback.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
            }
            break;
            // pause
            case 16:
            {
               if (audioService != null && playlist != null)
               {
                  // Pause and stop act only when the service holds this list and the row is its
                  // current track; for any other row they do nothing.
                  boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                  boolean validRequest = sameList && playlist.isCurrentIndex(itemIndex);
                  if (validRequest)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
            // stop
            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                  boolean validRequest = sameList && playlist.isCurrentIndex(itemIndex);
                  if (validRequest)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
            // reset progress
            case 18:
            {
               // If the row is the current track of this list on the service, playback is stopped
               // before the row's stored progress is set to 0. For other rows only the progress is
               // reset, and only with a bound cache service. The rows are rebound only if
               // something changed.
               boolean serviceChanged = false;
               if (audioService != null && playlist != null)
               {
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                     }
                     serviceChanged = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                     serviceChanged = true;
                  }
                  // if anything changed
                  if (serviceChanged)
                  {
                     // update the list
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;
            // play track
            case 14:
            case 15:
            {
               // Groups 14 and 15 both play the row.
               playTrack(itemIndex);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
            // ringtone
            case 1:
            {
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(1, itemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, itemIndex);
                  }
               }
            }
            break;
            // notification sound
            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsPermission(2, itemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, itemIndex);
                  }
               }
            }
            break;
            // share
            case 4:
            {
               if (shareEnabled)
               {
                  if (playlist != null)
                  {
                     // get the audio item to be shared
                     AudioItem selectedItem = playlist.getItem(itemIndex);
                     if (selectedItem != null)
                     {
                        // An empty share text falls back to a text naming the theme color, and
                        // then a plain-text ACTION_SEND chooser is started.
                        String shareText = buildShareText(selectedItem);
                        // if there's no text
                        if (shareText.length() == 0)
                        {
                           // use a default text
                           shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                  if (sendIntent != null)
                  {
                     startActivity(sendIntent);
                  }
               }
            }
            break;
            // show track info
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // kept in a field so it survives a configuration change
                     pendingTrackItem = audioItem;
                     // Dialog 3 starts the fetch in onPrepareDialog, which reads pendingTrackItem.
                     showDialog(3);
                  }
               }
            }
            break;
            // delete download
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null)
                  {
                     // if we have an audio cache service
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        // queue the deletion with the AudioCache service
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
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

   @Override
   public void onCreateContextMenu(ContextMenu menu, int index)
   {
      // Entries are added only for a valid row. Each entry's group is its action (6 info, 1
      // ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row index, which
      // onContextItemSelected decodes. The ringtone entry also needs isNotGsmPhone to return true.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem selectedItem = playlist.getItem(index);
         if (selectedItem != null)
         {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isNotGsmPhone())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Keeps or removes the share and refresh items according to shareVisible and needRefreshAction.
    * refreshMenuItem is the handle the refresh animation expands and collapses; if an animation
    * was requested before the menu existed, it starts here. The superclass overload receives the
    * inflater and false.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // if we're supposed to
      if (shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
         // if progress was started before this code ran
         if (progressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels an in-flight metadata fetch and drops the pending item, stops the blinker and drops
    * the service reference. Unbinding has already happened in onStop.
    */
   @Override
   protected void onDestroy()
   {
      // if there is a metadata task
      if (metadataTask != null)
      {
         // cancel it
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrackItem = null;
      // the paused blink is released with the screen
      if (blinker != null)
      {
         blinker.stop();
      }
      // destroy the audio service reference
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the refresh, shuffle, repeat, share and stop items; anything left unhandled goes to
    * the superclass. The shuffle items do not mark the event as handled, so after changing the
    * mode they are passed to the superclass as well. The repeat items count as handled only when a
    * playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            // update the saved playback state before expanding
            savePlaybackState();
            // Expansion runs in the playlist manager; the PLAYLIST_EXPANDED broadcast installs the
            // result and stops the animation.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
         }
         break;
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         }
         break;
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         }
         break;
         case R.id.repeat_mode_off:
         {
            // if there's a playlist
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
         }
         break;
         case R.id.repeat_mode_all:
         {
            // if there is a playlist
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
         }
         break;
         case R.id.repeat_mode_single:
         {
            // if there is a playlist
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
         }
         break;
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
         }
         break;
         case R.id.share:
         {
            // Share prefers what the service is playing: its now-playing text unless that is the
            // no_track placeholder, followed by the item's URI for remote items. Example: text
            // "Station X" with remote URI u gives listening_to("Station X") + " " + u. With no
            // current track it uses the playlist's current item, and with neither it uses a text
            // naming the theme color.
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
               // get the current track title
               String rawTitle = audioService.getNowPlayingText();
               if (rawTitle != null && rawTitle.length() > 0 && !rawTitle.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, rawTitle);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               // if item has a url
               if (audioItem != null && audioItem.isRemote())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }
                  shareText += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               shareText = buildShareText(playlist.getCurrentItem());
            }
            // if there's no text
            if (shareText.length() == 0)
            {
               // use a default text
               shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
         }
         break;
         case R.id.stop:
         {
            if (audioService != null)
            {
               // start stop on the service
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
         }
         break;
      }
      // if the event hasn't been handled
      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
         return handled;
      }
      return true;
   }

   /**
    * Saves the list position and a playback snapshot each time the activity leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * Runs each time a managed dialog is shown, including when the dialog is restored after
    * recreation. For dialog 2 it fills the track info view from the trackInfo fields. For dialog 3
    * it starts the metadata fetch for pendingTrackItem, or removes the progress dialog when there
    * is nothing to fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         // track info
         case 2:
         {
            // Content is filled only while showingTrackInfo is set; trackInfoView comes from
            // onCreateDialog.
            if (showingTrackInfo)
            {
               if (trackInfoView != null)
               {
                  TextView titleText;
                  // set the title
                  titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                  if (titleText != null)
                  {
                     // A missing or empty title shows the track_has_no_title string.
                     String info = trackInfoTitle;
                     // if there is no track info
                     if (info == null || info.length() == 0)
                     {
                        info = getString(R.string.track_has_no_title);
                     }
                     titleText.setText(info);
                  }
                  // get the artist
                  View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                  // Each section's heading, divider line and text are shown together when the
                  // value is non-empty and hidden together with GONE otherwise. The same pattern
                  // repeats for album, year, stream info and description.
                  View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                  TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                  // if the track info has an artist
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (artistHeadingView != null)
                     {
                        artistHeadingView.setVisibility(View.VISIBLE);
                     }
                     if (artistLineView != null)
                     {
                        artistLineView.setVisibility(View.VISIBLE);
                     }
                     if (artistText != null)
                     {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (artistHeadingView != null)
                     {
                        artistHeadingView.setVisibility(View.GONE);
                     }
                     if (artistLineView != null)
                     {
                        artistLineView.setVisibility(View.GONE);
                     }
                     if (artistText != null)
                     {
                        artistText.setVisibility(View.GONE);
                     }
                  }
                  // get the album
                  View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                  View albumLineView = trackInfoView.findViewById(R.id.album_line);
                  TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                  // if the track info has an album
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (albumHeadingView != null)
                     {
                        albumHeadingView.setVisibility(View.VISIBLE);
                     }
                     if (albumLineView != null)
                     {
                        albumLineView.setVisibility(View.VISIBLE);
                     }
                     if (albumText != null)
                     {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (albumHeadingView != null)
                     {
                        albumHeadingView.setVisibility(View.GONE);
                     }
                     if (albumLineView != null)
                     {
                        albumLineView.setVisibility(View.GONE);
                     }
                     if (albumText != null)
                     {
                        albumText.setVisibility(View.GONE);
                     }
                  }
                  // get the year
                  View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                  View yearLineView = trackInfoView.findViewById(R.id.year_line);
                  TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                  // if the track info has an year
                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (yearHeadingView != null)
                     {
                        yearHeadingView.setVisibility(View.VISIBLE);
                     }
                     if (yearLineView != null)
                     {
                        yearLineView.setVisibility(View.VISIBLE);
                     }
                     if (yearText != null)
                     {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (yearHeadingView != null)
                     {
                        yearHeadingView.setVisibility(View.GONE);
                     }
                     if (yearLineView != null)
                     {
                        yearLineView.setVisibility(View.GONE);
                     }
                     if (yearText != null)
                     {
                        yearText.setVisibility(View.GONE);
                     }
                  }
                  // get the shoutcast views
                  View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                  final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                  // if the track info has shoutcast text
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (shoutcastHeadingView != null)
                     {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastLineView != null)
                     {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastText != null)
                     {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (shoutcastHeadingView != null)
                     {
                        shoutcastHeadingView.setVisibility(View.GONE);
                     }
                     if (shoutcastLineView != null)
                     {
                        shoutcastLineView.setVisibility(View.GONE);
                     }
                     if (shoutcastText != null)
                     {
                        shoutcastText.setVisibility(View.GONE);
                     }
                  }
                  // get the description views
                  View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                  final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                  // if the track info has track description
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (descriptionHeadingView != null)
                     {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                     }
                     if (descriptionLineView != null)
                     {
                        descriptionLineView.setVisibility(View.VISIBLE);
                     }
                     if (descriptionText != null)
                     {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                           // The scroll is posted so that it runs after the new description text
                           // has been laid out.
                           scrollView.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     if (descriptionHeadingView != null)
                     {
                        descriptionHeadingView.setVisibility(View.GONE);
                     }
                     if (descriptionLineView != null)
                     {
                        descriptionLineView.setVisibility(View.GONE);
                     }
                     if (descriptionText != null)
                     {
                        descriptionText.setVisibility(View.GONE);
                     }
                  }
               }
            }
         }
         break;
         // getting track info
         case 3:
         {
            // The item is copied to a final local so the listeners below keep it after
            // pendingTrackItem is cleared. A live stream whose URL equals lastBadHtml skips the
            // fetch and shows only what the item itself holds.
            final AudioItem trackItem = pendingTrackItem;
            // if there is a pending track item
            if (trackItem != null)
            {
               // if this is a stream
               if (trackItem.type.isLiveStream())
               {
                  // if site is different from previous site
                  // to prevent hammering a bad site
                  if (isDifferentFromBadHtml(trackItem.uri))
                  {
                     pendingTrackItem = trackItem;
                     StreamMetadataTask.Listener responseListener = new StreamMetadataTask.Listener()
                     {
                        @Override
                        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                        {
                           // A non-null badHtml is treated as an error for that URL, which records
                           // it so the same station is not fetched again.
                           if (badHtml != null)
                           {
                              onError(badHtml, null);
                              return;
                           }
                           showTrackInfo(trackItem, info);
                        }

                        public void onError(String url, Exception error)
                        {
                           // Example: station URL a fails; lastBadHtml becomes a, and the next
                           // info request for a skips the fetch and shows the item's own title and
                           // description.
                           lastBadHtml = url;
                           showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                     };
                     StreamMetadataTask streamMetadataTask = new StreamMetadataTask(responseListener);
                     metadataTask = streamMetadataTask;
                     streamMetadataTask.execute(new String[]{trackItem.uri});
                     return;
                  }
                  // show cached track info
                  showTrackInfo(trackItem, ShoutcastInfo.empty());
                  return;
               }
               pendingTrackItem = trackItem;
               // Items that are not streams use these TrackInfoTask callbacks. On success, artist,
               // album and year come from the loaded item (blank if it is null) and dialog 2 opens
               // directly. On failure, showTrackInfo runs with empty stream info.
               TrackInfoTask.Listener responseListener = new TrackInfoTask.Listener()
               {
                  @Override
                  public void onTrackInfoLoaded(AudioItem info)
                  {
                     removeDialog(3);
                     metadataTask = null;
                     pendingTrackItem = null;
                     trackInfoTitle = trackItem.title;
                     if (info != null)
                     {
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                     }
                     else
                     {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                     }
                     trackInfoShoutcast = "";
                     trackInfoDescription = trackItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                  }

                  public void onError(String filename, Exception error)
                  {
                     showTrackInfo(trackItem, ShoutcastInfo.empty());
                  }
               };
               // if this is an asset
               if (trackItem.isAsset())
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(responseListener);
                  metadataTask = assetInfoTask;
                  try
                  {
                     String assetUrl = trackItem.uri;
                     String assetFolder = (playlist != null) ? playlist.folder : null;
                     // An asset path gets the playlist folder as a prefix when the folder is
                     // non-empty. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                     String assetPath = assetFolder != null && !"".equals(assetFolder)
                             ? assetFolder + "/" + assetUrl : assetUrl;
                     assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                     return;
                  }
                  catch (IOException ioe)
                  {
                     // If the asset cannot be opened the task never starts; the fallback display
                     // is posted to run after onPrepareDialog returns.
                     ioe.printStackTrace();
                     metadataTask = null;
                     pendingTrackItem = null;
                     // show cached track info
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(trackItem, ShoutcastInfo.empty());
                           }
                        });
                     }
                     return;
                  }
               }
               // Items that are neither live streams nor assets are read from their URI by
               // StreamInfoTask.
               StreamInfoTask moduleTask = new StreamInfoTask(responseListener);
               metadataTask = moduleTask;
               moduleTask.execute(new String[]{trackItem.uri});
               return;
            }
            // nothing to load
            if (handler != null)
            {
               // With no pending item there is nothing to fetch, so the progress dialog is
               // removed, posted to run after this prepare call.
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
         break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Completes a set-as request after the storage permission answer. Codes 1, 2 and 3 run
    * setAsSound with the stored row and types 1, 2 and 4 when the first result is granted; a
    * denial or an empty result does nothing. The pending pair is cleared for every code, including
    * codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         // ringtone
         case 1:
         {
            // if permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRequestArg, 1);
            }
         }
         break;
         // notification sound
         case 2:
         {
            // if permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRequestArg, 2);
            }
         }
         break;
         // alarm sound
         case 3:
         {
            // if permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingRequestArg, 4);
            }
         }
         break;
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
         break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * When the activity returns from stopped, an expandable playlist is refreshed according to the
    * manager's recorded status. EXPANDED runs expansion again, SAVED reloads the file if it is at
    * most 86400000 ms old, and any other status leaves the list as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // if playlist supports expansion
      if (playlistExpandable)
      {
         AdManager.refresh();
         // get the status of the playlist
         PlaylistStatus status = Radio93386_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            // load the playlist if it is at most one day old
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate restores: the pending fetch item, the bad URL, the dialog text and
    * scroll, the refresh flags and the status line. The key strings must match the ones read in
    * onCreate exactly.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // if there is a track info item
      if (pendingTrackItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      // save the track info state
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // if the track info dialog is showing
      if (showingTrackInfo && trackInfoView != null)
      {
         // The scroll offset is read from the live view only while the dialog is showing;
         // otherwise no offset is written and onCreate falls back to 0.
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // save the scroll Y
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Connects to both services and registers the three local receivers each time the activity
    * becomes visible; onStop undoes all of it. The cache service is bound every time, while the
    * audio service is bound only when no binding exists or is pending. updatePlayerUi runs at the
    * end with whatever audioService still holds, since onStop does not clear that field.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // get player type from preferences
      playerType = PodcastPreferences.getPlayerType(this);

      // start the audio service
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent audioIntent = new Intent("com.pridetia.britishradio.audio.action.START",
                 null, this, AudioService.class);
         audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
         bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null)
      {
         // set up the IntentFilter
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
         // These actions cover state, now-playing text, position, track changes and errors from
         // the audio service, all handled by AudioServiceReceiver.
         filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
         filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         // register it with the broadcast manager
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      // set up the ringtone receiver
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      // set up the playlist receiver
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      updatePlayerUi();
   }

   /**
    * Undoes onStart: unbinds both services, unregisters the receivers and ends the progress chain.
    * An expandable playlist is handed to the manager to save unless the manager is already saving
    * or expanding. The title and seek bar references are dropped so they are looked up again, and
    * the refresh animation is collapsed.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      unbindService(cacheConnection);
      cacheBound = false;

      // if the playlist is expandable and the playlist manager isn't busy
      if (playlistExpandable && !Radio93386_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // stop the sync task
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // unregister the receivers because the activity is not visible
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The progress updates stop with the screen; onStart's refresh starts them again.
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressUpdater);
      }

      // clear the references
      trackTitleView = null;
      seekBar = null;
      // hide the refresh progress indicator
      stopRefreshAnimation();
   }

   /**
    * A primary color of -1 means there is no swatch, and the controls background is left as it is.
    * The accent parameter then becomes the control tint through applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor)
   {
      if (primaryColor != -1)
      {
         // use the swatch color for the controls background
         toolbarColor = primaryColor;
         LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsHolder != null)
         {
            controlsHolder.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(accentColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Tints the play, pause and stop icons and colors the title and time labels with a single text
    * color. A value of -1 takes that color from the toolbar theme's primary color and keeps the
    * previous value when no toolbar theme attribute resolves; any other value is used as given.
    * accentColor is derived from the same theme, with the text color as fallback.
    */
   private void applyThemeColors(int color)
   {
      // -1 means: take the text color from the toolbar theme
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
         }
      }
      else
      {
         textColor = color;
      }
      accentColor = textColor;
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
      }
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleLabel = (TextView) findViewById(R.id.track_title);
      if (titleLabel != null)
      {
         titleLabel.setTextColor(textColor);
      }
      TextView timeLabel = (TextView) findViewById(R.id.time_current);
      if (timeLabel != null)
      {
         timeLabel.setTextColor(textColor);
      }
      ImageView stopButton = (ImageView) findViewById(R.id.stop);
      if (stopButton != null)
      {
         stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * First step of a set-as request on systems that need write-settings access. It stores the
    * request, then asks with a dialog. OK opens the system settings page for this package with
    * request code 50, which onActivityResult handles; any other answer or a dismissal drops the
    * stored request.
    */
   private void requestWriteSettingsPermission(int requestCode, int itemIndex)
   {
      pendingRequestCode = requestCode;
      pendingRequestArg = itemIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    switch (which)
                    {
                       case DialogInterface.BUTTON_NEGATIVE:
                          // reset pending permissions request codes
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                          break;
                       case DialogInterface.BUTTON_POSITIVE:
                          // ask for the write system settings permission
                          Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          writeSettings.setData(Uri.parse("package:com.pridetia.britishradio"));
                          startActivityForResult(writeSettings, 50);
                          break;
                       default:
                          // reset pending permissions request codes
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener()
              {
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
                    // reset pending permissions request codes
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                 }
              });
   }

   private void expandPlaylist()
   {
      // get an intent to expand the playlist
      Intent intent = new Intent("com.pridetia.britishradio.Radio93386.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio93386_PlaylistManager.class);
      // Starts a fresh expansion in the playlist manager. An expander is built with this screen's
      // path and modes and set as the manager's current playlist before the EXPAND intent is sent.
      // The resource ids tell the manager where the track data lives, and the result is saved to
      // the playlist file. The refresh animation runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or
      // onStop.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio93386/radio_playlist_461289_504518_93386";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();

      Radio93386_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93386_track_files);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93386_track_titles);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93386_track_descriptions);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93386_track_types);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93386_playlist.json");
      // save the playlist file after expanding it
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // show the progress indicator
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist, creating the adapter on first use or switching its playlist, then
    * scrolls to the row saved by savePlaybackState. It is the second place pending auto play can
    * run: with both a playlist and a bound service, an explicit track, or track 0 on a fresh
    * start, plays under the same idle rule as in onServiceConnected, and the requests are cleared.
    */
   private void refreshPlaylistView()
   {
      // if there's no recycler view
      if (recyclerView == null)
      {
         return;
      }
      // if there is no adapter
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_radio93386));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      // scroll to previously selected position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // listIndex defaults to 0, so a first launch starts at the top of the list.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // do we have all parts necessary to auto play?
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Auto play runs only if the service is stopped, or paused on a different list; a
            // service paused on this list keeps its pause.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))

            {
               playTrack(autoPlayTrack);
            }
            // clear auto play track
            autoPlayTrack = -1;
         }
         else
         {
            if (!autoPlayOnStart)
            {
               return;
            }
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))

            {
               // play first track
               playTrack(0);
            }
         }
         autoPlayOnStart = false;
      }
   }

   /**
    * Sets the playlist's repeat mode.
    *
    * @param repeatMode new repeat mode
    * @param message    optional message to show to user, may be null
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored under REPEAT_MODE in the shared audio preferences; the playlist receivers set
            // OFF on each loaded list and do not read this value.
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
    * Shows a basic alert dialog for requesting permissions to access protected
    * device features.
    *
    * @param message text to show in dialog
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener)
   {
      // Both buttons share one click listener, which tells them apart by its which argument; the
      // separate cancel listener handles the dialog being dismissed without a button.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Sets up the interface according to the state of the audio player.
    */
   private void updatePlayerUi()
   {
      // if we have a service and it's playing the playlist
      if (audioService != null && isPlaylistPlaying())
      {
         // if there's a track
         if (audioService.hasCurrentTrack())
         {
            // Nothing here changes unless the service holds this list. The title is written only
            // when trackTitleView has not been looked up yet, and playTrack and onStop clear it to
            // force the rewrite.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            // get the current audio position
            int position = audioService.getPosition();
            String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTime(timeText);
            if (audioService.isPlaying() && currentTimeView != null)
            {
               // Removing the pending updater before posting keeps a single progress chain even
               // when this runs repeatedly.
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setCurrentTime("0:00");
         }
         updatePlayButtons(audioService.isPlaying());
      }
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // Records the first fully visible row, or 0 when none is, for refreshPlaylistView, plus
         // the playlist's playback state name and current index when a playlist exists. Example:
         // with rows 3 to 9 fully visible, listIndex is 3.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // if nothing was visible
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Returns true if the current playlist is playing.
    *
    * @return true if current playlist is playing
    */
   private boolean isPlaylistPlaying()
   {
      // True whenever the service holds a list that isSameAs this one, whatever its playback
      // state; a service that is paused or stopped on this list also gives true.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private SharedPreferences getAudioPrefs()
   {
      // Preferences file that holds the saved shuffle and repeat modes.
      return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPrefs();
      String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null)
      {
         // The stored name must be a ShuffleMode constant, or Enum.valueOf throws
         // IllegalArgumentException. Once a mode has been saved it always wins, so the playlist
         // and service fallbacks apply only before the first save.
         shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
      if (shuffleMode == null)
      {
         // if there is a playlist
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         // else if there's an audio service
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Before API 23 (M) there is no runtime write-settings grant, so the result is true; from M on,
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Returns true when there is no TelephonyManager or the device's phone type is anything other
    * than PHONE_TYPE_NONE; only a device that reports PHONE_TYPE_NONE gets false. The ringtone
    * menu entry and the ringtone branch of setAsSound depend on it.
    */
   private boolean isNotGsmPhone()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise it sets
    * progressWhenReady so that onCreateOptionsMenu starts the animation later.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         // show the progress indicator
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
      {
         // no menu yet, remember for later
         progressWhenReady = true;
      }
   }

   /**
    * progressWhenReady is always cleared, so a deferred start cannot fire after the work has
    * ended.
    */
   private void stopRefreshAnimation()
   {
      // hide the progress indicator
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Sets the activity's playlist as the manager's current playlist, then asks the manager to save
    * it to this screen's playlist file.
    */
   private void savePlaylist()
   {
      // send an intent to save the playlist
      Intent intent = new Intent("com.pridetia.britishradio.Radio93386.PlaylistManager.action.SAVE", null,
              this, Radio93386_PlaylistManager.class);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93386_playlist.json");
      Radio93386_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Sets an audio item as a ringtone, notification or alarm sound.
    *
    * @param itemId index of the item
    * @param type   1 ringtone, 2 notification sound, 4 alarm sound
    */
   private void setAsSound(int itemId, int type)
   {
      // if the external storage is mounted
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         // if there is a playlist
         if (playlist != null)
         {
            // The checks run in order: external storage mounted, a playlist, a valid row, an item
            // that is not a stream, and for ringtones a phone according to isNotGsmPhone. Each
            // failed check shows its own toast. When all pass, SetRingtoneService gets the item,
            // the playlist folder and the type, and reports back with the RINGTONE_SET or ERROR
            // broadcast.
            AudioItem audioItem = null;
            // if index is good
            if (playlist.isValidIndex(itemId))
            {
               audioItem = playlist.getItem(itemId);
            }
            if (audioItem != null)
            {
               if (!audioItem.type.isLiveStream())
               {
                  // a ringtone needs a phone
                  if (!isNotGsmPhone() && type == 1)
                  {
                     String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                     toast.show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
               else
               {
                  // audio source is a stream
                  String typeString = getSoundTypeName(type);
                  String toastText = getString(R.string.unable_to_set_live_stream, typeString);
                  Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                  toast.show();
               }
            }
            else
            {
               String toastText = getString(R.string.error_could_not_get_selected_item);
               Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else
         {
            String toastText = getString(R.string.error_no_playlist);
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else
      {
         String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Also stores the text in statusText, which is saved across recreation and compared with
    * no_track by the receiver.
    */
   private void setTrackTitle(String message)
   {
      statusText = message;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(message);
      }
   }

   /**
    * Sets the playlist's shuffle mode.
    *
    * @param shuffleMode new shuffle mode
    * @param message     optional message to show to user, may be null
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // The activity's list and the service's list are updated separately, because the service may
      // hold a different instance.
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
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // getShuffleMode reads PLAYLIST_MODE first, so once it is set it overrides the
            // playlists' own modes on later reads.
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
    * The time view is looked up once and cached; the blinker and the progress chain use the same
    * reference.
    */
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Maps sound types 1, 2 and 4 to their display names. Any other type throws
    * IllegalArgumentException, so callers pass only values from the request-code mapping.
    */
   private String getSoundTypeName(int type)
   {
      int typeNameId;
      switch (type)
      {
         case 1:
         {
            typeNameId = R.string.ringtone;
         }
         break;
         case 4:
         {
            typeNameId = R.string.alarm_sound;
         }
         break;
         case 2:
         {
            typeNameId = R.string.notification_sound;
         }
         break;
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return getString(typeNameId);
   }

   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Makes the index current. Then, if the adapter has an item at that index and the service
    * exists, it installs this playlist in the service and sends PLAY with the index. Without a
    * service object, only the index changes.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      // get the track at the specified index
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem track = adapter != null ? adapter.getItem(index) : null;
      if (track != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         // start play on the service
         Intent playIntent = new Intent(audioService.getPlayAction(), null,
                 this, audioService.getClass());
         playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
         startService(playIntent);
         // Clearing trackTitleView makes the next updatePlayerUi write the new now-playing text.
         trackTitleView = null;
         // if service isn't bound
         if (!serviceBound)
         {
            serviceBinding = true;
            // If the service is not bound yet, the same intent is used to bind, and the UI update
            // waits for onServiceConnected.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   /**
    * Reuses a single Toast and changes its text, so repeated mode toggles replace the message
    * instead of queuing new toasts.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void updatePlayButtons(boolean playing)
   {
      // Pause replaces play only when playing is true and the service holds this list; otherwise
      // play is shown. The stop button is not changed here.
      boolean showPause = playing && isPlaylistPlaying();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Mirrors AudioService broadcasts in the controls, but only while the service holds this list;
    * broadcasts about another list are dropped. STATE_CHANGED updates the buttons, blinker, time
    * and title and rebinds the rows. POSITION_CHANGED moves the time and the seek bar,
    * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // if the current playlist isn't playing
         if (!isPlaylistPlaying())
         {
            return;
         }
         if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
            intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant, or Enum.valueOf throws.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               case Stopped:
               {
                  // Stopped resets the bar and time to zero, starts the blinker and clears the
                  // title unless it already shows the no_track text.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayButtons(false);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // if the status text isn't "no track", clear it
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
               }
               break;
               case Playing:
               {
                  updatePlayerUi();
                  updatePlayButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
               }
               break;
               case Paused:
               {
                  // Paused stops the blinker, which leaves the time view in whatever visibility it
                  // last had.
                  updatePlayButtons(false);
                  if (blinker != null)
                  {
                     blinker.stop();
                  }
               }
               break;
               case Preparing:
               {
                  // Preparing shows the service's now-playing text and the pause button right
                  // away, before playback starts, and resets the time to zero.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
               }
               break;
               default:
                  break;
            }
            // The rows are rebound after any state change so that each row's display follows the
            // new state.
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
               int trackTime = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(trackTime);
               setCurrentTime(TimeFormatter.format(trackTime));
            }
            else
            {
               int trackTime = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
               setCurrentTime(TimeFormatter.format(trackTime));
            }
         }
         else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String titleText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string. While stopped, a new non-empty text is
            // replaced with a blank unless the title currently shows no_track.
            if (titleText == null || titleText.length() == 0)
            {
               // use a default text
               titleText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               titleText = "";
            }
            setTrackTitle(titleText);
         }
         else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                 && "com.pridetia.britishradio.broadcast.ERROR".equals(action))
         {
            String titleText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
            if (titleText != null)
            {
               setTrackTitle(titleText);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
    * playlist with repeat OFF and the current shuffle mode, sync it with the service and redisplay
    * it; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to expansion, and
    * an ERROR with status ERROR_EXPANDING stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent receiverIntent)
      {
         String action = receiverIntent.getAction();
         if ("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // is the service on no playlist or on this one?
            boolean sameList = false;
            // sameList is decided before the field is replaced: it is true when the service has no
            // list or holds one equivalent to the old list, and then the new list is installed in
            // the service too. With no service it stays false.
            if (audioService != null)
            {
               sameList = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
            }
            // Repeat mode is reset to OFF for each loaded list, while shuffle mode comes from
            // getShuffleMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // get the playlist that was just loaded
            Playlist loadedPlaylist = Radio93386_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               synchronizePlaylist(playlist);
               refreshPlaylistView();
               // The adopted list is written back to the playlist file through the manager.
               savePlaylist();
               if (sameList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlayerUi();
               // if audio is paused on the current playlist
               if (audioService != null && isPlaylistPlaying() &&
                       audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.stop();
                  }
               }
            }
         }
         else if ("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // no saved playlist to load
            expandPlaylist();
         }
         else if ("com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // is the service on no playlist or on this one?
            boolean sameList = false;
            if (audioService != null)
            {
               sameList = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // get the playlist that was just expanded
            Playlist expandedPlaylist = Radio93386_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               synchronizePlaylist(playlist);
               refreshPlaylistView();
               if (sameList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // no longer busy expanding
            stopRefreshAnimation();
         }
         else if (!"com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.pridetia.britishradio.Radio93386.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String errorName = receiverIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
            if (errorName != null)
            {
               // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs the
               // animation stopped; the other errors are ignored here.
               PlaylistStatus status = PlaylistStatus.valueOf(errorName);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                  {
                     // no longer busy expanding
                     stopRefreshAnimation();
                  }
                  break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Task to synchronize the cache file with the user interface.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; doInBackground reads the activity's playlist and services
       * directly from the background thread.
       */
      Radio93386 owner;

      /**
       * Walks the playlist and reconciles each cached entry with the disk and with playback. A
       * flagged entry is unflagged unless caching is on and its file exists; an unflagged
       * DOWNLOADED entry is flagged when kept and present, and reset to NONE otherwise. With an
       * audio service, QUEUED entries are downloaded when auto download is on, and the current
       * track's entry gets STREAMING, PLAYING or PAUSED. Returns whether anything changed;
       * cancellation ends the loop early.
       */
      @Override
      protected Object doInBackground(Object[] arguments)
      {
         Playlist ownerPlaylist = owner.playlist;
         boolean modified = false;

         // if there is a playlist and a cache service
         if (ownerPlaylist != null && owner.audioCacheService != null)
         {
            boolean keepDownloads = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // if there is an audio service
            if (owner.audioService != null)
            {
               boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // With the service on another list, the comparison item is AudioItem.empty() and
               // sameList is false, so the current-track branch below never runs.
               AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = owner.playlist.size();
               modified = false;
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  AudioItem item = owner.playlist.getItem(index);
                  if (item != null)
                  {
                     String fromUri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     // if the item is in the cache
                     if (owner.audioCacheService.hasItem(fromUri))
                     {
                        CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                        if (cacheItem.cached)
                        {
                           // Example: a flagged entry whose file was deleted, or any flagged entry
                           // while caching is off, is unflagged and the pass is marked as
                           // modified.
                           if (!(keepDownloads && owner.cachedFileExists(fromUri)))
                           {
                              owner.audioCacheService.setItemFlag(fromUri, false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (keepDownloads && owner.cachedFileExists(fromUri))
                           {
                              owner.audioCacheService.setItemFlag(fromUri, true);
                           }
                           else
                           {
                              owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // queued items get downloaded when auto download is on
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           // Auto download skips live streams and items that are not downloadable,
                           // like the manual download entries.
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              owner.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!sameList || !isCurrentItem))
                        {
                           // An entry left in PLAYING or STREAMING after playback moved to another
                           // track or list is set to STOPPED.
                           owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                           modified = true;
                        }
                     }
                     // if the audio item is the current item in the current list
                     if (sameList && isCurrentItem)
                     {
                        CacheItem.CacheState audioState;
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              audioState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              audioState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           // When the service is neither playing nor paused, the current entry's
                           // state is left untouched.
                           if (!owner.audioService.isPaused())
                           {
                              continue;
                           }
                           audioState = CacheItem.CacheState.PAUSED;
                        }
                        owner.audioCacheService.setItemStatus(fromUri, audioState);
                        modified = true;
                     }
                  }
               }
            }
            else
            {
               int trackCount = owner.playlist.size();
               modified = false;
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  AudioItem item = owner.playlist.getItem(index);
                  if (item != null)
                  {
                     String fromUri = item.uri;
                     // if the item is in the cache
                     if (owner.audioCacheService.hasItem(fromUri))
                     {
                        CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                        if (cacheItem.cached)
                        {
                           if (keepDownloads && owner.cachedFileExists(fromUri))
                           {
                              continue;
                           }
                           owner.audioCacheService.setItemFlag(fromUri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (keepDownloads && owner.cachedFileExists(fromUri))
                           {
                              owner.audioCacheService.setItemFlag(fromUri, true);
                           }
                           else
                           {
                              owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }
                        modified = true;
                     }
                  }
               }
            }
         }
         else if (owner.playlist != null)
         {
            AudioCacheService audioCacheService = owner.audioCacheService;
         }
         return new Boolean(modified);
      }

      @Override
      protected void onCancelled()
      {
      }

      /**
       * Runs on the UI thread and rebinds the rows only when the pass changed something and was
       * not cancelled.
       */
      @Override
      protected void onPostExecute(Object result)
      {
         Boolean modified = (Boolean) result;
         if (!isCancelled() && modified && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
            {
               // update the list items
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
