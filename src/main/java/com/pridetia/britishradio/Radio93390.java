/*
 * Drives the radio screen: a list of tracks or streams from a playlist, play, pause and stop
 * buttons, a title and elapsed-time line, and a row menu for track info, sharing and setting a
 * track as a phone sound. The activity binds to AudioService for playback and to AudioCacheService
 * for cached files in onStart and unbinds both in onStop. In the same pair of callbacks it
 * registers and drops the local-broadcast receivers that report playback, playlist loading and
 * ringtone results. The playlist comes from resource arrays: either onCreate builds it at once, or
 * Radio93390_PlaylistManager loads or expands it into a JSON file and its broadcasts install the
 * result, hand it to the service and refresh the list. The playlist, the service references and
 * the auto-play fields are shared by the connection callbacks, receivers and click handlers. A
 * track asked for at launch is played by whichever of the service connection or the playlist
 * refresh first finds both the list and the service ready.
 */
package com.pridetia.britishradio;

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
import android.text.format.DateUtils;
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

import com.pridetia.britishradio.AudioService.PlaybackState;
import com.pridetia.britishradio.Playlist.AdvanceReason;
import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the row-click and context-menu
 * listener that AudioListAdapter receives in refreshPlaylistView. Every user action on the screen
 * therefore arrives in onClick, onItemClick, onCreateContextMenu or onContextItemSelected.
 */
public class Radio93390 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /**
    * Local broadcasts stay inside the app process. onStart registers each of the three receivers
    * below only when its field is null, and onStop unregisters it and sets the field back to null,
    * so one start/stop cycle holds exactly one registration of each.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Both colours keep this fixed starting value until applyToolbarColors replaces them: first at
    * the end of onCreate, then whenever onToolbarSwatchReady reports a toolbar text colour.
    */
   private int textColor = -536870913;
   private int accentColor = -536870913;

   /**
    * Every action and extra name is the prefix plus a suffix. AudioServiceReceiver matches
    * incoming actions against these strings with equals, and onStart's filter lists the same five,
    * so a sender has to use them exactly or its broadcasts are dropped.
    */
   private static final String BROADCAST_PREFIX = "com.pridetia.britishradio.";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
   private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "broadcast.STATE_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "broadcast.TRACK_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

   /**
    * Extra keys read from the service broadcasts and written onto the play intents sent by
    * onStart, onClick and playTrack.
    */
   private static final String EXTRA_TITLE = BROADCAST_PREFIX + "extra.TITLE";
   private static final String EXTRA_PLAYER_TYPE = BROADCAST_PREFIX + "extra.PLAYER_TYPE";
   private static final String EXTRA_STATE = BROADCAST_PREFIX + "extra.STATE";
   private static final String EXTRA_TRACK_INDEX = BROADCAST_PREFIX + "extra.TRACK_INDEX";
   private static final String EXTRA_ERROR_MESSAGE = BROADCAST_PREFIX + "extra.ERROR_MESSAGE";
   private static final String EXTRA_NOW_PLAYING_TEXT = BROADCAST_PREFIX + "extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_SEEK_POSITION = BROADCAST_PREFIX + "extra.SEEK_POSITION";

   private static boolean firstRun = true;

   /**
    * Boolean intent extra read in onCreate. When it is true the launch does not count as fresh, so
    * autoPlayPending stays false and track 0 is not started on its own.
    */
   private static final String FROM_NOTIFICATION = "fromNotification";

   /**
    * Read only by getAnalyticsEventName, which lowercases it and gives "radio_event".
    */
   private static final String PODCAST_TYPE_CODE = "Radio";

   /**
    * Used as the path of both playlists built in this class, the direct one in onCreate and the
    * shell in expandPlaylist, so both builds carry the same key.
    */
   private static final String PLAYLIST_KEY = "Radio93390/radio_playlist_461289_504518_93390";

   /**
    * Static, so one checker serves every instance of this screen; isParentReachable passes it this
    * activity and the name "material".
    */
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Service references taken from the binders in the two connections. onServiceDisconnected
    * clears only the bound flags, and onDestroy sets audioService back to null.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private Playlist playlist;
   /**
    * serviceBound is set by onServiceConnected and serviceStarting when a bind has been requested.
    * onStart binds only when both are false, so a bind still waiting for its connection is not
    * requested twice; onStop clears both after unbinding.
    */
   private boolean serviceBound;
   private boolean cacheBound;
   private CacheRefreshTask cacheTask;
   private CacheSession playlistLoader;
   private boolean serviceStarting;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
    * Whichever of onServiceConnected and refreshPlaylistView first has both the playlist and the
    * service plays it and resets this to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * True only on a fresh launch that did not come from a notification. It asks for track 0 when
    * no explicit track was given, and is cleared once a connection or playlist refresh has decided
    * whether to play.
    */
   private boolean autoPlayPending;
   /**
    * These flags decide which context-menu and options-menu entries appear. As initialised here,
    * the ringtone, notification and alarm entries are hidden and sharing is shown, and no code in
    * this class assigns them again.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * True while the track-info dialog (id 2) is meant to be visible. It is saved and restored with
    * the instance state, and cleared by the dialog's OK button or by cancelling it.
    */
   boolean showingTrackInfo;
   /**
    * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm. pendingRingtoneType
    * holds the chosen row's list position, as requestWriteSettings and requestSetRingtone store
    * it. Both are -1 when no request is waiting for a permission answer.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;
   private int swatchColor;
   /**
    * Whether the playlist comes through Radio93390_PlaylistManager rather than being built
    * directly. onStop saves the list and onRestart reloads or re-expands it only when this is
    * true, and the value survives recreation through the saved state.
    */
   private boolean playlistExpandable;
   private boolean retainedInstance;
   private int lastRotation = -1;

   /**
    * Text for the track-info dialog, filled by setTrackInfo and read by onPrepareDialog. All of it
    * goes into the saved state, so a recreated screen can show the same dialog again at its saved
    * scroll offset.
    */
   int infoScrollY;
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted from the
    * task listeners run on that thread, where dialogs are shown and removed.
    */
   private final Handler handler = new Handler();
   /**
    * The row whose details are being fetched. onContextItemSelected sets it before showing dialog
    * 3, onPrepareDialog reads it to start the fetch, and showTrackInfo and the dialog's cancel
    * clear it. It is saved as "GettingTrackInfo", so a fetch interrupted by recreation starts
    * again.
    */
   AudioItem pendingItem;
   TrackInfoTask trackInfoTask;
   /**
    * isNewHtml compares a stream URL with this value; when they are equal, dialog 3 shows the
    * stream without fetching metadata. It is set from the metadata listener's second argument and
    * saved under "LastBad7Html". Being volatile, a write on one thread is seen by reads on
    * another.
    */
   volatile String lastHtml;

   /**
    * refreshItem is null whenever the menu does not hold the refresh entry. progressActive records
    * that startRefreshAnimation was called before that item existed, so onCreateOptionsMenu can
    * start the animation later. needRefreshAction decides whether the entry is kept at all.
    */
   private MenuItem refreshItem;
   private boolean progressActive;
   private boolean needRefreshAction;
   /**
    * Overwritten in onStart from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private SeekBar seekBar;
   private TextView timeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 means not read yet. onCreate fills it from the theme's accent colour, and the share
    * fallback text names this colour through ThemeColors.getColorName.
    */
   int defaultColor = -1;
   /**
    * One toast is created on first use and reused by showToast, so a new message replaces the text
    * of the same toast instead of creating another.
    */
   private Toast toast = null;
   /**
    * The last text given to setTrackTitle, kept even while the title view is missing. It is saved
    * as "StatusText" and restored into the title on recreation. It is also compared with the
    * no_track string to decide whether a stop clears the title.
    */
   private String status;

   /**
    * Each tick flips the elapsed-time text between visible and invisible, so a paused track
    * blinks. It starts when the state turns Paused. It stops, with the text made visible again, on
    * Stopped, Preparing and Playing, and in onStop.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (timeView != null)
         {
            // The view takes the flag's current value before the flag flips, so successive ticks
            // alternate. Since the flag starts false, the first tick hides the text.
            timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Initialised after the timer is built; the runnable reads it only when it runs, so the order
    * does not matter.
    */
   private boolean blinkVisible = false;

   /**
    * Connection for AudioService. On connect it reconciles the service's playlist with this
    * screen's list, then carries out any auto-play asked for at launch.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder's serviceRef yields the service; the null checks below allow for get()
         // returning nothing.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // Title, time and buttons can be drawn only now: until this point audioService was null
         // and updateNowPlaying did nothing.
         updateNowPlaying();

         // A service already paused on this list starts the blinking time here as well as on a
         // Paused broadcast.
         if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, takes this screen's list without starting
            // playback, so a later play tap or auto-play finds it in place.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // When both lists are the same, the screen adopts the service's own instance and
               // points the adapter at it. The rows then show the current index and playback state
               // that the service moves.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               AudioListAdapter listAdapter = (AudioListAdapter) adapter;
               if (listAdapter != null)
               {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }

            if (autoPlayTrack >= 0)
            {
               // && binds tighter than ||, so playback starts when the service is stopped, or when
               // it is paused on some other list. A service paused on this very list stays paused
               // for the user to resume.
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
               {
                  playTrack(autoPlayTrack);
               }
               // Both auto-play fields are cleared whether or not playback started, so a later
               // reconnect in the same lifetime never replays the launch choice.
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // With no explicit track in the intent, a fresh launch starts from the first track
               // unless the service is already playing or paused on this list.
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
               {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; the audioService reference is kept until onDestroy clears it.
         serviceBound = false;
      }
   };

   /**
    * Connection for AudioCacheService. It connects again after each onStart, since onStart binds
    * this service every time and onStop always unbinds it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;

         // Runs on every connection, in this order: select "audio_cache.dat", then pass this
         // screen's "Radio93390_cache.dat" to mergeAndDelete.
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Radio93390_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // The loader belongs to the cache connection and is dropped with it.
         playlistLoader = null;
      }
   };

   private View infoView;

   /**
    * Builds the controls and list, restores saved dialog and refresh state, and reads the
    * auto-play request. It then either builds the playlist at once or starts or waits for
    * Radio93390_PlaylistManager; binding to the services is left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio93390_activity_title);

      // The controls come from a stub. With the inflated id set to View.NO_ID, the inflated layout
      // keeps its own root id; the stub is hidden if inflation yields nothing.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(View.NO_ID);
         View controls = controlsStub.inflate();
         if (controls == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up once and reused; updatePlayButtons repeats the same lookup while a
      // field is still null.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
      {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size, so
      // row changes need no full relayout.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1)
      {
         defaultColor = ThemeColors.getAccentColor(this);
      }

      // get saved state
      boolean restoringTrackInfo = false;
      // A saved state means recreation. restoringTrackInfo becomes true when dialog 2 was showing
      // or a fetch behind dialog 3 was still running, and it later makes the playlist load use a
      // maximum age of 0.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         restoringTrackInfo = showingTrackInfo;

         lastHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            restoringTrackInfo = true;
         }
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         status = savedInstanceState.getString("StatusText");
         if (status != null)
         {
            // Puts the saved title back; setTrackTitle also stores it in status again.
            setTrackTitle(status);
         }
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null)
      {
         // Only a fresh launch reads the intent's track. A recreated screen gets -1, so a rotation
         // does not restart the launch track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
      }
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // When the manager is neither loading nor expanding, the screen decides here how to get its
      // list; otherwise it waits for the manager's broadcast.
      if (Radio93390_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         // Expandability depends on the track types and files arrays together.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio93390_track_types, R.array.Radio93390_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Loads the saved JSON with a maximum age of one day (86,400,000 ms), or 0 while a
            // track-info dialog is being restored. PlaylistManagerReceiver then installs the
            // result or asks for expansion.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            // A list that needs no expansion is built directly from the four resource arrays:
            // AUTOMATIC expansion, the saved shuffle mode, repeat off, and this class's name as
            // owner. refreshPlaylistView then shows it and may carry out the launch auto-play.
            PlaylistExpander pe = new PlaylistExpander(this);
            pe.path = PLAYLIST_KEY;
            pe = pe.withResources(this, R.array.Radio93390_track_files, R.array.Radio93390_track_titles, R.array.Radio93390_track_descriptions, R.array.Radio93390_track_types);
            pe.expandMode = ExpandMode.AUTOMATIC;
            pe.shuffleMode = getShuffleMode();
            pe.repeatMode = RepeatMode.OFF;
            pe.ownerClassName = this.getClass().getName();
            playlist = pe.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // While the manager is busy, only a fresh launch recomputes expandability; a recreated
         // screen keeps its saved value. The refresh entry is shown exactly when the list is
         // expandable.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93390_track_types, R.array.Radio93390_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Check for status
         if (Radio93390_PlaylistManager.isExpanding(this))
         {
            // The menu may not exist yet; startRefreshAnimation then only records progressActive
            // for onCreateOptionsMenu.
            startRefreshAnimation();
         }
      }

      // Hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, content);

      // The rotation at creation time is kept in lastRotation.
      WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the text colour from the toolbar theme rather than from
      // a swatch.
      applyToolbarColors(-1);
   }

   /**
    * Pins the share action with its icon when sharing is shown, and removes it otherwise. Keeps
    * the refresh entry only for an expandable list, and starts its animation if one was requested
    * before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         // From here on, startRefreshAnimation and stopRefreshAnimation drive the entry directly.
         refreshItem = menu.findItem(R.id.refresh);
         if (progressActive)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * A palette of -1 means no swatch colour, so the controls keep their background and only the
    * text colour is passed on.
    */
   @Override
   protected void onToolbarSwatchReady(int palette, int text)
   {
      if (palette != -1)
      {
         swatchColor = palette;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(swatchColor);
         }
      }

      applyToolbarColors(text);
   }

   /**
    * With -1, the text colour comes from the toolbar theme's primary colour; if that theme
    * attribute does not resolve, the previous colour stays. The accent colour comes from the same
    * theme, with the text colour as its fallback. The play, pause and stop icons are tinted with
    * SRC_IN, which keeps each icon's shape and replaces its colour, and the title and time text
    * take the same colour.
    */
   private void applyToolbarColors(int textColor)
   {
      if (textColor == -1)
      {
         int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
         }
      }
      else
      {
         this.textColor = textColor;
      }

      accentColor = this.textColor;
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), this.textColor);
      }

      ImageView icon = (ImageView) findViewById(R.id.play);
      if (icon != null)
      {
         icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView) findViewById(R.id.pause);
      if (icon != null)
      {
         icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView) findViewById(R.id.track_title);
      if (text != null)
      {
         text.setTextColor(this.textColor);
      }

      text = (TextView) findViewById(R.id.time_current);
      if (text != null)
      {
         text.setTextColor(this.textColor);
      }

      icon = (ImageView) findViewById(R.id.stop);
      if (icon != null)
      {
         icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio93390_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isReachable(this, "material");
   }

   /**
    * Cancels a running track-info task with interruption, then drops the pending row and the
    * service reference before the base class tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles repeat, shuffle, refresh, share and stop. Anything that leaves result false,
    * including both shuffle entries, is passed to the base class as well.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;

      switch (item.getItemId())
      {
         // Repeat entries act only when there is a playlist; without one they fall through to the
         // base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               result = true;
            }
         break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               result = true;
            }
         break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               result = true;
            }
         break;

         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         break;

         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
         break;

         // The list position is saved first, because expansion replaces the list and
         // refreshPlaylistView scrolls back to the saved row.
         case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
         break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
         break;

         // The text comes from the service's now-playing text when it has a current track, else
         // from the screen's current row, else from a fallback naming the accent colour. The
         // no_track text is never shared. For example, now-playing text "Station A" with a remote
         // current item gives the listening_to text for "Station A", a space, and the item's URI.
         case R.id.share:
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0)
               {
                  if (!title.equals(getString(R.string.no_track)))
                  {
                     text = getString(R.string.listening_to, title);
                  }
               }

               AudioItem current = audioService.getCurrentItem();
               if (current != null && current.isRemote())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }
                  text += current.uri;
               }
            }
            else if (playlist != null)
            {
               if (playlist.getCurrentIndex() != -1)
               {
                  text = describeNowPlaying(playlist.getCurrentItem());
               }
            }

            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            result = true;
         break;

         case R.id.stop:
            // stop music
            if (audioService != null)
            {
               // Stop is sent as a start-service intent carrying the service's stop action, not as
               // a direct call.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            result = true;
         break;
      }

      if (!result)
      {
         if (super.onOptionsItemSelected(item))
         {
            result = true;
         }
      }

      return result;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Every pause stores the first fully visible row, the playback state and the current track;
    * refreshPlaylistView reads the row back to scroll to it.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackPosition();

      // retainedInstance is set only by onRetainCustomNonConfigurationInstance, so a pause with no
      // configuration change leaves it false.
      retainedInstance = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Binds the cache service every time, and the player service only when no bind is active or
    * pending. Then records the player type, registers the three receivers and redraws the
    * now-playing controls.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         // The bind intent carries the START action and the player-type extra; the connection
         // callback does the rest.
         Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
         intent.putExtra(EXTRA_PLAYER_TYPE, 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Five actions are registered, and AudioServiceReceiver handles each of them.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
         filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(BROADCAST_POSITION_CHANGED);
         filter.addAction(BROADCAST_TRACK_CHANGED);
         filter.addAction(BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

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

      if (playlistReceiver == null)
      {
         // The manager's loaded, not-loaded, saved, expanded and error broadcasts;
         // PlaylistManagerReceiver decides what each one changes.
         IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // With a service still bound, this redraws at once; otherwise it does nothing, and
      // onServiceConnected redraws later.
      updateNowPlaying();
   }

   /**
    * Undoes onStart. Unbinds both services, saves an expandable list unless the manager is busy
    * with it, cancels the cache task and unregisters the receivers. Then stops the progress
    * updates and the blink, and forgets the cached title and seek bar views.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      // The cache bind in onStart is unconditional, so this unbind is too.
      unbindService(cacheConnection);
      cacheBound = false;

      // The save is skipped while the manager is already saving or expanding.
      if (playlistExpandable && Radio93390_PlaylistManager.isSavingOrExpanding(this) == false)
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // serviceStarting is cleared along with the bind, so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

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

      // The progress updates and the paused blink stop with the screen; onStart's refresh and
      // the next service connection start them again.
      if (timeView != null)
      {
         timeView.removeCallbacks(progressUpdater);
      }
      if (blinkTimer != null)
      {
         blinkTimer.stop();
      }

      // The title and seek bar are looked up afresh after a restart; with titleView null,
      // updateNowPlaying takes the title from the service again.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, content);
   }

   /**
    * For an expandable list, reads the manager's last status. After an expansion the list is
    * expanded again; after a save it is loaded with a one-day maximum age; any other status
    * changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio93390_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      switch (requestCode)
      {
         // 50 is the request code that requestWriteSettings passes to the system write-settings
         // screen. On return, a granted permission resumes the stored ringtone request with its
         // code and row position; a refusal drops it.
         case 50:
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 && pendingRingtoneType != -1)
               {
                  requestSetRingtone(pendingRequestCode, pendingRingtoneType);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
         break;
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * These keys must match the ones onCreate reads. The scroll offset is written only while dialog
    * 2 is up with its view inflated; the other fields are written even when null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo)
      {
         if (infoView != null)
         {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               infoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", infoScrollY);
            }
         }
      }

      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressActive);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", status);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Codes 1 to 3 are the request codes requestSetRingtone uses, each mapped to its
    * RingtoneManager type, and pendingRingtoneType carries the row position. The pending pair is
    * cleared after every code, including those passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case 2:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case 3:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Each time dialog 2 is shown, fills it from the info fields; for dialog 3, starts the fetch
    * for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
            if (showingTrackInfo && infoView != null)
            {
               TextView text = (TextView) infoView.findViewById(R.id.title_text);
               if (text != null)
               {
                  // A missing or empty title shows the track_has_no_title text instead.
                  text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
               }

               View heading = infoView.findViewById(R.id.artist_heading);
               View line = infoView.findViewById(R.id.artist_line);
               text = (TextView) infoView.findViewById(R.id.artist_text);
               // Each of the artist, album, year, stream-info and description sections shows its
               // heading, divider and text only when its field is non-empty, and hides all three
               // otherwise. Text left from an earlier track therefore never stays visible.
               if (infoArtist != null && infoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = infoView.findViewById(R.id.album_heading);
               line = infoView.findViewById(R.id.album_line);
               text = (TextView) infoView.findViewById(R.id.album_text);
               if (infoAlbum != null && infoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = infoView.findViewById(R.id.year_heading);
               line = infoView.findViewById(R.id.year_line);
               text = (TextView) infoView.findViewById(R.id.year_text);
               if (infoYear != null && infoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = infoView.findViewById(R.id.shoutcast_heading);
               line = infoView.findViewById(R.id.shoutcast_line);
               text = (TextView) infoView.findViewById(R.id.shoutcast_text);
               if (infoShoutcast != null && infoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = infoView.findViewById(R.id.description_heading);
               line = infoView.findViewById(R.id.description_line);
               text = (TextView) infoView.findViewById(R.id.description_text);
               if (infoDescription != null && infoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoDescription);
                     text.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted, so it runs after the new text is laid out and the
                        // content is tall enough to hold the saved offset. The offset is restored
                        // only when a description is present.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, infoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }
         break;

         // Dialog 3 is the progress dialog. Each prepare starts the fetch that ends in
         // showTrackInfo, which removes this dialog and shows dialog 2.
         case 3:
            final AudioItem item = pendingItem;
            if (item != null)
            {
               // A live stream fetches server metadata only when its URL differs from lastHtml; an
               // equal URL goes straight to the info dialog with empty metadata.
               if (item.type.isLiveStream())
               {
                  if (isNewHtml(item.uri))
                  {
                     pendingItem = item;

                     StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
                     {
                        @Override
                        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                        {
                           // A non-null second argument is kept in lastHtml, so a later request
                           // for that URL skips the fetch.
                           if (badHtml != null)
                           {
                              lastHtml = badHtml;
                           }
                           showTrackInfo(item, info);
                        }
                     };

                     StreamMetadataTask task = new StreamMetadataTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingItem = item;

                  // Both file tasks, AssetInfoTask and StreamInfoTask, report through this
                  // listener.
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfoLoaded(AudioItem details)
                     {
                        // A file shows its tags, with the item's description, and its title when
                        // the tags hold none.
                        if (details != null)
                        {
                           if (details.title == null || details.title.length() == 0)
                           {
                              details.title = item.title;
                           }
                           details.description = item.description;
                        }
                        showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());
                     }
                  };

                  // Asset tracks are read through an AssetFileDescriptor; every other file goes to
                  // StreamInfoTask by URI.
                  if (item.isAsset())
                  {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     trackInfoTask = task;
                     try
                     {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The file is resolved under the playlist folder when one is set. For
                        // example, folder "audio" and file "a.mp3" give "audio/a.mp3", while a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                     }
                     catch (IOException e)
                     {
                        // When the asset cannot be opened, the pending fetch is cleared. Then, on
                        // the handler, the progress dialog is removed and the item's own fields
                        // are shown with empty metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);

                                 showTrackInfo(item, ShoutcastInfo.empty());
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     StreamInfoTask task = new StreamInfoTask(listener);

                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            }
            else
            {
               // There is no pending row, as when the dialog is shown again after its fetch has
               // finished, so the progress dialog is removed. Posting delays the removal until
               // this prepare call has returned.
               if (handler != null)
               {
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

   /**
    * Dialog 2 inflates the info layout into infoView, which onPrepareDialog and
    * onSaveInstanceState read; dialog 3 is an indeterminate progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // infoView is replaced each time this dialog is created, and stays referenced after
            // the dialog closes.
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();

         case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, drops the pending row and removes
            // the dialog, so the next request builds a fresh one. With no task running, cancelling
            // leaves these fields as they are.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });

            return dialog;
      }

      return super.onCreateDialog(id);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Marks a configuration change in progress; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Routes taps on play, pause, stop, previous, next and the shuffle and repeat indicators.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The screen's list is handed to the service on every play, so play always acts on
               // this list. The index sent is the list's current row, or 0 when there is no list.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(EXTRA_PLAYER_TYPE, 3);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            // pause music
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            // stop music
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the screen's own cursor moves and the rows are redrawn, without any playback.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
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
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(AdvanceReason.MANUAL);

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
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
            // resolves, and confirms with a toast.
            ShuffleMode shuffle = getShuffleMode();
            if (shuffle == ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each tap moves on from the playlist's current repeat mode.
            RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

            // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeat)
            {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
         }
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu only for a valid index. Each entry's item id is the row position and its
    * group id names the action, which onContextItemSelected decodes: group 6 is track info, 1
    * ringtone, 2 notification sound, 3 alarm sound and 4 share.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio.
         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id is the row position set in onCreateContextMenu; -1 goes to the base class.
      int position = menuItem.getItemId();
      if (position != -1)
      {
         int groupId = menuItem.getGroupId();
         if (groupId == 6)
         {
            if (this.playlist != null)
            {
               AudioItem item = playlist.getItem(position);
               if (item != null)
               {
                  item.type.isLiveStream();
                  // Dialog 3's prepare step reads pendingItem to start the fetch, so it must be
                  // set before showDialog.
                  pendingItem = item;
                  showDialog(3);
               }
            }
            return true;
         }

         switch (groupId)
         {
            // Groups 1 to 3 set a sound. With system-settings write access the request goes
            // straight on; otherwise the user is first sent to grant it, and onActivityResult
            // resumes afterwards. An entry whose flag is off just breaks out.
            case 1:
               if (ringtoneAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtone(1, position);
                  }
                  else
                  {
                     requestWriteSettings(1, position);
                  }
                  return true;
               }
            break;

            case 2:
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtone(2, position);
                  }
                  else
                  {
                     requestWriteSettings(2, position);
                  }
                  return true;
               }
            break;

            case 3:
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtone(3, position);
                  }
                  else
                  {
                     requestWriteSettings(3, position);
                  }
                  return true;
               }
            break;

            // Shares the row's description; a row that cannot be read, or a missing playlist,
            // shows an error toast instead.
            case 4:
               if (shareAllowed)
               {
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(position);
                     if (item != null)
                     {
                        String text = describeNowPlaying(item);
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                     return true;
                  }
               }
            break;

            // Download-then-play. A play intent for this row is wrapped in a PendingIntent and
            // given to the bound cache service, or, without one, to a DOWNLOAD start intent with
            // auto-play on. Only downloadable rows that are not live streams qualify.
            case 11:
               if (this.playlist != null)
               {
                  AudioItem item = playlist.getItem(position);
                  if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     // Each PendingIntent takes its own request code from RequestCodes.next().
                     int requestCode = RequestCodes.next();
                     Playlist thisPlaylist = this.playlist;
                     String title = item.title;
                     Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                     playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                     if (thisPlaylist != null)
                     {
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", thisPlaylist.id);
                     }
                     playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93390_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        playIntent.putExtra(EXTRA_TITLE, title);
                     }
                     // The play intent also carries a PendingIntent that starts a load of
                     // "Radio93390_playlist.json".
                     Intent loadIntent = Radio93390_PlaylistManager.createLoadIntent(this, "Radio93390_playlist.json");
                     playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (pendingPlay != null)
                     {
                        if (cacheService != null)
                        {
                           cacheService.startDownload(item.uri, false, true, pendingPlay);
                        }
                        else
                        {
                           Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                           downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlay);
                           startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
            break;

            // Download only, through the bound cache service or through a DOWNLOAD start intent
            // with auto-play off.
            case 12:
               if (this.playlist != null)
               {
                  AudioItem item = playlist.getItem(position);
                  if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadFile(item.uri);
                        return true;
                     }
                     Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                     return true;
                  }
               }
            break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
               if (this.playlist != null && cacheService != null)
               {
                  AudioItem item = playlist.getItem(position);
                  if (item != null)
                  {
                     cacheService.cancelDownload(item.uri);
                     return true;
                  }
               }
            break;

            // Both groups simply play the row.
            case 14:
            case 15:
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               return true;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
               if (audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            break;

            case 17:
               if (audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            break;

            // Resets the row's saved progress to 0; if the row is the one playing, playback stops
            // first. Rows are redrawn only when something was reset, which for a row that is not
            // playing needs the cache service.
            case 18:
               if (audioService != null && this.playlist != null)
               {
                  boolean reset = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (cacheService != null)
                     {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                     }
                     reset = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUrl(position), 0);
                     reset = true;
                  }

                  if (reset)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            break;

            // Deletes the cached file, either directly or through a DELETE start intent.
            case 19:
               if (this.playlist != null)
               {
                  AudioItem item = playlist.getItem(position);
                  if (item != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(item.uri);
                        return true;
                     }
                     Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                     startService(deleteIntent);
                     return true;
                  }
               }
            break;

            default:
               return super.onContextItemSelected(menuItem);
         }
         // Any known group that breaks out of the switch still reports the item as handled; only
         // unknown groups reach the base class.
         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * Stores the code and row, then asks the user to open the system write-settings screen. OK
    * opens it for this package with request code 50; any other button, or a cancel, forgets the
    * request.
    */
   private void requestWriteSettings(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      String message = getString(R.string.write_settings_permission_request);
      // showConfirmDialog gives this one listener to both buttons, so the switch on the button
      // tells them apart.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int button)
         {
            switch (button)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                  startActivityForResult(intent, 50);
               break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      };

      showConfirmDialog(message, listener, cancelListener);
   }

   /**
    * Ringtone files need the external-storage write permission. Without it, the user sees a
    * rationale dialog or the system request directly, using requestCode so
    * onRequestPermissionsResult can map the answer back. With it, the sound is set at once and the
    * pending pair is cleared.
    */
   private void requestSetRingtone(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (shouldRequest)
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int button)
               {
                  switch (button)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio93390.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                     break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            };

            showConfirmDialog(message, listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Codes 1, 2 and 3 become the ringtone, notification and alarm types; any other code sets
         // nothing.
         switch (requestCode)
         {
            case 1:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

            case 2:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

            case 3:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
         }

         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Starts Radio93390_PlaylistManager with the LOAD action, the JSON file name and the maximum
    * age; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
    */
   private void loadPlaylist(long maxAge)
   {
      String file = "Radio93390_playlist.json";

      Intent intent = new Intent("com.pridetia.britishradio.Radio93390.PlaylistManager.action.LOAD", null, this, Radio93390_PlaylistManager.class);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", file);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Builds an empty playlist carrying the path, expansion, shuffle, repeat and owner settings,
    * and stores it as the manager's current playlist. Then starts the EXPAND action with the four
    * resource array ids and a request to save afterwards. The spinner runs until PLAYLIST_EXPANDED
    * or an expansion error arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.pridetia.britishradio.Radio93390.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93390_PlaylistManager.class);

      PlaylistExpander pe = new PlaylistExpander(this);
      pe.path = PLAYLIST_KEY;
      pe.expandMode = ExpandMode.AUTOMATIC;
      pe.shuffleMode = getShuffleMode();
      pe.repeatMode = RepeatMode.OFF;
      pe.ownerClassName = this.getClass().getName();
      // Set before startService, so it is in place when the intent is sent.
      Radio93390_PlaylistManager.setCurrentPlaylist(pe.build());

      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93390_track_files);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93390_track_titles);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93390_track_descriptions);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93390_track_types);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93390_playlist.json");
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Stores the screen's list as the manager's current playlist, then starts the SAVE action for
    * the same JSON file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.pridetia.britishradio.Radio93390.PlaylistManager.action.SAVE", null, this, Radio93390_PlaylistManager.class);
      intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93390_playlist.json");
      Radio93390_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Attaches the adapter on the first call and swaps its list on later calls, and scrolls to the
    * row savePlaybackPosition stored under "listIndex". Then carries out any launch auto-play if
    * the service is already bound.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93390));
      }
      else
      {
         AudioListAdapter listAdapter = (AudioListAdapter) adapter;
         if (listAdapter != null)
         {
            listAdapter.setPlaylist(playlist);
         }
      }

      // getPreferences is this activity's own file, the same one savePlaybackPosition writes; 0 is
      // used when nothing is stored.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }

      if (playlist != null && audioService != null)
      {
         // Mirrors the auto-play step in onServiceConnected; whichever runs first with both the
         // list and the service present does the work and clears the request.
         if (autoPlayTrack >= 0)
         {
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play starts only while the service is stopped, or is paused on some other
            // list.
            if (audioService.isStopped() || audioService.isPaused() && !sameAs)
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
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAs)
            {
               playTrack(0);
            }
         }
         // Cleared after either case; the early return above happens only when the flag is already
         // false.
         autoPlayPending = false;
      }
   }

   /**
    * Draws the title, elapsed time and play/pause buttons, but only while the service is playing
    * this screen's list.
    */
   private void updateNowPlaying()
   {
      if (audioService != null)
      {
         if (isPlayingPlaylist())
         {
            if (audioService.hasCurrentTrack())
            {
               // The title is taken from the service only after the title view has been forgotten
               // (by onStop or playTrack), so titles set by broadcasts are not overwritten on
               // every refresh.
               if (titleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               String timeText = "0:00";
               // A position of -1 shows "0:00"; TimeFormatter formats any other value.
               if (position != -1)
               {
                  timeText = TimeFormatter.format(position);
               }
               setCurrentTimeText(timeText);
               if (audioService.isPlaying())
               {
                  if (timeView != null)
                  {
                     // Removing before posting keeps at most one progress tick pending, however
                     // often this runs; the updater then re-posts itself each second while
                     // playing.
                     timeView.removeCallbacks(progressUpdater);
                     timeView.postDelayed(progressUpdater, 1000);
                  }
               }
            }
            else
            {
               setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * True only when the service and the list both exist and the service's list is the same as this
    * one.
    */
   private boolean isPlayingPlaylist()
   {
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * The text is stored in status first, so it is kept even while the title view cannot be found.
    */
   private void setTrackTitle(String text)
   {
      status = text;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (timeView == null)
      {
         timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null)
      {
         timeView.setText(text);
      }
   }

   /**
    * Shows pause instead of play only when something is playing and it is this screen's list; in
    * every other case play is shown and pause hidden.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      boolean isThis = isPlaying && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isThis)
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
         if (isThis)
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
    * Null or empty text shows nothing.
    */
   private void showToast(String text)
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

   /**
    * With the menu item present, the action view is expanded and the pending flag cleared; without
    * it, only the flag is set, for onCreateOptionsMenu to act on.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressActive = false;
      }
      else
      {
         progressActive = true;
      }
   }

   /**
    * Collapses the action view if there is one, and always clears the pending flag.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressActive = false;
   }

   /**
    * Needs mounted external storage, a readable row and a track that is not a live stream; a
    * ringtone also needs a phone radio. The work goes to SetRingtoneService with the item, the
    * list folder and the RingtoneManager type. Each failure shows a toast, naming the sound kind
    * where it applies.
    */
   private void setAsRingtone(int position, int type)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         AudioItem item = null;

         if (playlist != null)
         {
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(Radio93390.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(Radio93390.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent setIntent = new Intent(this, SetRingtoneService.class);
                  setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                  setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(setIntent);
               }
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
         Toast.makeText(Radio93390.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their display names. Callers in this class pass only
    * those three; anything else throws.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
         break;

         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
         break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
         break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   /**
    * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for remote
    * items. Falls back to the URI when there is no title, and wraps the result in the listening_to
    * text. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)".
    */
   private String describeNowPlaying(AudioItem item)
   {
      String result = "";

      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum)
                  {
                     title += ", " + album;
                  }
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }

            if (item.isRemote())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += item.uri;
            }

            result = title;
         }
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               result = item.uri;
            }
         }
      }

      // A null item, or one with neither title nor URI, is still wrapped, with an empty
      // description.
      String listeningTo = getString(R.string.listening_to, result);

      return listeningTo;
   }

   /**
    * Moves the list to the row, hands the list to the service and sends a play intent for that
    * index. If the service is not bound yet, the same intent is also used to bind, and
    * onServiceConnected redraws when the connection arrives.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      AudioListAdapter listAdapter = (AudioListAdapter) adapter;
      AudioItem item = null;
      if (listAdapter != null)
      {
         // The item is read from the adapter, so nothing plays until refreshPlaylistView has
         // attached one.
         item = listAdapter.getItem(position);
      }

      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Forgetting the title view makes the next updateNowPlaying take the title from the
            // service.
            titleView = null;

            if (!serviceBound)
            {
               serviceStarting = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateNowPlaying();
            }
         }
      }
   }

   /**
    * Applies the mode to the screen's list and to the service's list, which may be the same
    * object. Stores its name under "PLAYLIST_MODE", which getShuffleMode reads first; the toast
    * shows only for a non-empty message.
    */
   private void setShuffleMode(ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
      }

      Playlist playlist = null;
      if (audioService != null)
      {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
      }

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the change before returning.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Applies the mode to the service and to the screen's list, and stores its name under
    * "REPEAT_MODE"; the toast shows only for a non-empty message.
    */
   private void setRepeatMode(RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Called from the task listeners. The fetch state is cleared at once, and the dialog work is
    * posted so it runs on the main thread.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);

               setTrackInfo(item, info);

               // A new info dialog always opens scrolled to the top; only a restored one uses a
               // saved offset.
               infoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Fills the info fields from the item and, for a stream, from its server info. The title gains
    * the current song after a blank line, and the stream-info text lists online status, current
    * and unique listeners, peak, maximum and bitrate on separate lines. For example, "Station A"
    * playing "Song B" becomes "Station A", a blank line, then "Song B".
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String metadata;

      // Anything other than the empty info object counts as stream info; the check compares object
      // identity.
      if (info != null && info != ShoutcastInfo.empty())
      {
         String separator = System.getProperty("line.separator");

         // An empty song title leaves the item's title alone.
         String nextTitle = info.getSongTitle();
         if (nextTitle.length() > 0)
         {
            infoTitle = item.title + separator + separator + nextTitle;
         }
         else
         {
            infoTitle = item.title;
         }

         metadata = "";

         int strId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
         metadata += getString(strId) + separator;
         strId = R.string.metadata_current_listeners;
         metadata += getString(strId, info.currentListeners, info.uniqueListeners) + separator;
         strId = R.string.metadata_peak_listeners;
         metadata += getString(strId, info.peakListeners) + separator;
         strId = R.string.metadata_max_listeners;
         metadata += getString(strId, info.maxListeners) + separator;
         strId = R.string.metadata_bitrate;
         metadata += getString(strId, info.bitrate);
      }
      else
      {
         infoTitle = item.title;
         metadata = "";
      }

      infoShoutcast = metadata;
      // Artist, album and year are the item's own: a file's tags, none for a stream.
      infoArtist = item.artist;
      infoAlbum = item.album;
      infoYear = item.year;
      infoDescription = item.description;
   }

   /**
    * True for a non-null URL that differs from lastHtml.
    */
   private boolean isNewHtml(String url)
   {
      return (url != null && !url.equals(lastHtml));
   }

   /**
    * True only with the cache service bound, a non-empty name, and a file present at the path the
    * service gives for it.
    */
   private boolean hasCacheFile(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
   }

   // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // this.playlist is compared here, and both callers have just set it to the new list;
            // when it matches, only the playback state is copied.
            if (!servicePlaylist.matches(this.playlist))
            {
               // A service playing some other list keeps it, and nothing is handed over.
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's own index is kept while it still points at the item the service is
               // playing. Otherwise the playing item is looked up in the new list, first as the
               // same item and then by URI, giving -1 when it is not found.
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(playingItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index that is not valid in the new list leaves the list's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes over the service's playback state, so its rows show that state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Also reached when the service had no playlist, which then gets the new one directly.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * The same listener handles OK and Cancel; the cancel listener covers back presses and outside
    * taps.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Before Android M, writing system settings needs no runtime grant, so the answer is true; from
    * M on it depends on Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; otherwise any phone type other than
      // NONE does.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Ignores every broadcast unless the service is playing this screen's list. Otherwise it
    * updates buttons, time, blink and title for state changes, position ticks, now-playing text
    * and errors.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();

         if (!isPlayingPlaylist())
         {
            return;
         }

         if (BROADCAST_STATE_CHANGED.equals(intentAction))
         {
            String playStateResponse = intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // The state extra must name a PlaybackState constant; valueOf throws on null or any
            // other name.
            PlaybackState playState = PlaybackState.valueOf(playStateResponse);
            switch (playState)
            {
               // Paused shows the play button and starts the blink.
               case Paused:
                  updatePlayButtons(false);
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               break;

               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayButtons(false);
                  if (blinkTimer != null)
                  {
                     if (timeView != null)
                     {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                     }
                  }
                  // A stop blanks the title unless it already shows no_track.
                  if (status != null && !status.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
               break;

               // Preparing shows the pause button as playing does, stops any blink and resets the
               // time to 0:00.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  if (blinkTimer != null)
                  {
                     if (timeView != null)
                     {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                     }
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
               break;

               case Playing:
                  updateNowPlaying();
                  updatePlayButtons(true);
                  if (blinkTimer != null)
                  {
                     if (timeView != null)
                     {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                     }
                  }
               break;
            }

            // Every state change redraws all rows, so the playing mark follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if (BROADCAST_POSITION_CHANGED.equals(intentAction))
         {
            // A missing position counts as 0.
            int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

            if (seekBar != null)
            {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intentAction))
         {
            // Empty text shows no_track. While the service is stopped, a title that does not
            // already read no_track is blanked instead of replaced, so the title stays clear after
            // a stop.
            String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null)
            {
               PlaybackState state = audioService.getPlaybackState();
               if (state == PlaybackState.Stopped)
               {
                  if (status != null && !status.equals(getString(R.string.no_track)))
                  {
                     text = "";
                  }
               }
            }

            setTrackTitle(text);
         }
         else if (BROADCAST_TRACK_CHANGED.equals(intentAction))
         {
         }
         else if (BROADCAST_ERROR.equals(intentAction))
         {
            // An error message replaces the title; a broadcast with no message leaves it.
            String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (text != null)
            {
               setTrackTitle(text);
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
         String intentAction = intent.getAction();

         if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(intentAction))
         {
         }
         else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(intentAction))
         {
         }
      }
   }

   /**
    * Reacts to the playlist manager. A loaded or expanded list is installed and handed to the
    * service, a missing saved list triggers expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();

         if ("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
         {
            // Computed before the list is replaced, so it compares the service's list with the old
            // one: true when the service has no list or plays this screen's list.
            boolean playIfPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = getShuffleMode();
            // The manager's current playlist is the result; null leaves the screen unchanged.
            Playlist newPlaylist = Radio93390_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is synced before the view refresh, so the auto-play check in
               // refreshPlaylistView compares against the list the service now holds; the file is
               // then saved again.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               savePlaylist();

               if (playIfPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlaying();
               // A service paused on this list gets the blinking time at once.
               if (audioService != null && isPlayingPlaylist())
               {
                  if (audioService.getPlaybackState() == PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
         {
            // There is no usable saved list, so the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
         {
            // Same as the loaded case, except that nothing is saved here (expandPlaylist already
            // asked for a save) and the spinner stops even when no list arrived.
            boolean playIfPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Radio93390_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();

               if (playIfPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
         {
         }
         else if ("com.pridetia.britishradio.Radio93390.PlaylistManager.broadcast.ERROR".equals(intentAction))
         {
            String text = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
            if (text != null)
            {
               // The status extra must name a PlaylistStatus constant; only an expansion error
               // changes the screen, by stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(text);
               switch (status)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                  break;
               }
            }
         }
      }
   }

   private ShuffleMode getShuffleMode()
   {
      // The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
      ShuffleMode mode = null;

      SharedPreferences prefs = getAppPreferences();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null)
      {
         // setShuffleMode stored this text as mode.name(), so it converts back; any other stored
         // text would make valueOf throw.
         mode = ShuffleMode.valueOf(savedMode);
      }

      if (mode == null)
      {
         // then playlist
         if (playlist != null)
         {
            // The playlist's mode wins over the service's, and the service is asked only when
            // there is no playlist.
            mode = playlist.shuffleMode;
         }
         // then service
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * A named preferences file holding the shuffle and repeat settings, separate from the
    * per-activity file that getPreferences returns for the list position.
    */
   private SharedPreferences getAppPreferences()
   {
      SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
      return prefs;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
    * list's playback state name and current index.
    */
   private void savePlaybackPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);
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
    * Gives "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      return PODCAST_TYPE_CODE.toLowerCase() + "_event";
   }

   /**
    * Runs once a second while playing. Reads the service position, shows it on the seek bar when
    * that view is known and always in the time text, and re-posts itself only while the service
    * plays, so it stops on its own after a pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // -1 means the service reports no position; the text then reads "0:00".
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
                  timeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Reconciles the cache service's records with the files on disk and with live playback for
    * every row, off the main thread. owner must be set before execute; onPostExecute redraws the
    * rows when anything changed.
    */
   final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
   {
      Radio93390 owner;

      @Override
      protected Boolean doInBackground(Void... voids)
      {
         Playlist playlist = owner.playlist;
         boolean changed = false;

         if (playlist != null && owner.cacheService != null)
         {
            // The cache and auto-download settings are read once per run.
            boolean enabled = CacheSettings.isCacheEnabled();
            boolean queued = CacheSettings.isAutoDownloadEnabled();

            if (owner.audioService != null)
            {
               boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

               // For a list the service is not playing, current is the empty item.
               AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

               int count = owner.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String file = item.uri;

                     boolean isCurrentItem = item.isSameAs(current);

                     if (owner.cacheService.hasItem(file))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(file);
                        // A record marked cached loses the mark when caching is off or its file is
                        // gone. A DOWNLOADED record without the mark gains it when caching is on
                        // and the file exists, and otherwise drops back to NONE.
                        if (cacheItem.cached)
                        {
                           if (!(enabled && owner.hasCacheFile(file)))
                           {
                              owner.cacheService.setItemFlag(file, false);

                              changed = true;
                           }
                        }
                        else
                        {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              if (enabled && owner.hasCacheFile(file))
                              {
                                 owner.cacheService.setItemFlag(file, true);
                              }
                              else
                              {
                                 owner.cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                              }

                              changed = true;
                           }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued rows start downloading only when auto-download is on, and never
                        // for live streams or rows that cannot be downloaded.
                        if (queued && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              owner.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // A row still marked playing or streaming that the service is not
                           // playing is set to STOPPED.
                           if (!isCurrentPlaylist || isCurrentItem == false)
                           {
                              owner.cacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);

                              changed = true;
                           }
                        }
                     }

                     // The current row's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused, and unchanged otherwise.
                     if (isCurrentPlaylist && isCurrentItem)
                     {
                        AudioCacheService service = owner.cacheService;
                        CacheItem.CacheState state;

                        boolean playing = owner.audioService.isPlaying();
                        if (playing)
                        {
                           if (owner.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (owner.audioService.isPaused())
                        {
                           state = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           continue;
                        }

                        service.setItemStatus(file, state);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the player service, only the cached marks and DOWNLOADED records are
               // reconciled, by the same rules as above.
               int count = owner.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String file = item.uri;
                     if (owner.cacheService.hasItem(file))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(file);
                        if (cacheItem.cached)
                        {
                           if (enabled && owner.hasCacheFile(file))
                           {
                              continue;
                           }
                           owner.cacheService.setItemFlag(file, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (enabled && owner.hasCacheFile(file))
                           {
                              owner.cacheService.setItemFlag(file, true);
                           }
                           else
                           {
                              owner.cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }
         else if (owner.playlist != null)
         {
            AudioCacheService service = owner.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected void onCancelled()
      {
      }

      /**
       * Redraws only when the run finished without being cancelled, changed something, and the
       * owner still has its list view.
       */
      @Override
      protected void onPostExecute(Boolean changed)
      {
         if (!isCancelled() && changed && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
