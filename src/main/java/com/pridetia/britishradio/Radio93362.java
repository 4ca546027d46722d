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

public class Radio93362 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean debugEnabled = true;

  // used by subclasses to set color scheme and options.
  int brandNameRes = -1;

  // constants for restoring state on configuration change/app restart
  private static final String ACTION_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Each key must be spelled the same in onSaveInstanceState and onCreate, where the values are
   * read back. ACTION_GETTING_TRACK_INFO stores the AudioItem whose info request was still in
   * flight, and onCreate uses its presence to tell that a fetch was under way.
   */
  private static final String ACTION_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String ACTION_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String ACTION_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String ACTION_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String ACTION_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String ACTION_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String ACTION_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String ACTION_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String ACTION_LAST_BAD_HTML = "LastBad7Html";
  private static final String ACTION_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String ACTION_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String ACTION_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String ACTION_STATUS_TEXT = "StatusText";

  // permission request types
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  /**
   * These values serve both as the requestCode for requestPermissions and as
   * pendingPermissionType. onRequestPermissionsResult and setRingtoneWithPermission map each one
   * back to a RingtoneManager type (ringtone, notification or alarm).
   */
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

  // dialog ids
  private static final int DIALOG_TRACK_INFO_ID = 2;
  /**
   * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
   * once, and onPrepareDialog runs on every showDialog.
   */
  private static final int DIALOG_PROGRESS_ID = 3;

  /**
   * Together these hold a ringtone request while the permission dialog or the settings screen is
   * open. -1 in both means nothing is pending. Every way the request ends (grant, denial, cancel,
   * or direct execution) resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Delegates to the shared static ParentChecker with the fixed key "material".
   */
  @Override
  protected boolean isParentReachable()
  {
    return libraryBridge.isReachable(this, "material");
  }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static AndromoActivity.ParentChecker libraryBridge = new AndromoActivity.ParentChecker();

  /**
   * The names come from the string-array resource activity_000_classes.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio93362_activity_title);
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
   * Lower-casing "Radio" gives "radio", so the result is always "radio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Set only by onToolbarSwatchReady, and only when the swatch color is not -1. It then becomes
   * the background of the music controls.
   */
  private int toolbarColor;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * in the Bundle and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;

  /**
   * Obtained from the binder's serviceRef in onServiceConnected and cleared only in onDestroy. It
   * stays null until the first connection, so every use checks it first.
   */
  private AudioService audioService;
  /**
   * Set when the cache service connects. The context-menu cache actions fall back to sending
   * intents to AudioCacheService while it is null.
   */
  private AudioCacheService cacheService;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop. This keeps a second onStart from registering a duplicate.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Fetched in onCreate, before onStart first registers receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Maps the request code back to a ringtone type and retries setRingtone for pendingTrackIndex.
   * An empty grantResults array (an interrupted request) counts as a denial. Codes not listed here
   * go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSION_REQUEST_RINGTONE:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Runs after every branch, the default one included, so any permission result ends the pending
    // ringtone request.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either
   * shows a rationale whose OK asks again, or asks straight away, and the work resumes in
   * onRequestPermissionsResult with the same type code. If it is already granted, setRingtone runs
   * immediately.
   */
  private void setRingtoneWithPermission(int permissionType, int trackIndex)
  {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Both buttons share one click listener, so the handler switches on the button id. The
        // request code comes from the pending field, because the listener outlives this call.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                      {
                        // explanation shown, so retry
                        ActivityCompat.requestPermissions(Radio93362.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                        break;
                      }

                      // Any button other than positive falls through here and is treated as a
                      // refusal.
                      default:
                      case DialogInterface.BUTTON_NEGATIVE:
                      {
                        // permission denied.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                    }
                  }
                }, new DialogInterface.OnCancelListener()
                {
                  // Dismissing with back or a touch outside also drops the pending request, since
                  // no click arrives in that case.
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                  }
                });
        return;
      }

      // No explanation needed; request the permission.
      ActivityCompat.requestPermissions(Radio93362.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
      // The pending fields stay set on purpose: onRequestPermissionsResult reads pendingTrackIndex
      // when the answer arrives.
      return;
    }

    // we already have permission, so proceed...
    switch (permissionType)
    {
      // An unknown permissionType matches no case and does nothing, but the pending fields are
      // still cleared below.
      case PERMISSION_REQUEST_RINGTONE:
      {
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
      {
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case PERMISSION_REQUEST_ALARM_SOUND:
      {
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Before API 23 write-settings access is not a runtime permission, so the result stays true.
   * From 23 on it is Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23)
    {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Stores the request as pending and explains the need. OK opens the system screen that manages
   * write-settings access for this package. The answer comes back to onActivityResult under
   * REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex)
  {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the settings entry for this app itself rather than the
                // general list.
                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                break;
              }

              default:
              case DialogInterface.BUTTON_NEGATIVE:
              {
                // user canceled.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * The settings screen gives no useful result code, so access is checked again. On success the
   * request resumes through setRingtoneWithPermission, which then also checks storage permission.
   * Both pending fields must still be set for that to happen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
      {
        if (canWriteSettings())
        {
          // Permission granted, proceed with settings operation...
          if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
          {
            setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
          }
        }
        else
        {
          // Permission denied, clear pending state.
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    // Every request code, this one included, still reaches the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The empty body means no superclass onUserLeaveHint code runs for this activity.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * trackInfoItem is non-null only while an info fetch is requested or running. trackInfoTask is
   * the running fetch, cancelled on destroy or when the progress dialog is cancelled. The strings
   * below hold what the info dialog shows; setTrackInfo fills them and they are saved across
   * recreation.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The info dialog's scroll offset. It is saved only while the dialog shows, restored by a post
   * in onPrepareDialog, and reset to 0 when new info arrives.
   */
  int trackInfoScrollY;

  /**
   * Builds "title (album, artist, year)" from the parts that are present, adds a space and the uri
   * for remote items, and falls back to the bare uri when there is no title. The result is then
   * wrapped in the listening_to format. Example: title "Song", no album, artist "Band", year
   * "1999" gives "Song (Band, 1999)".
   */
  private String describeTrack(AudioItem item)
  {
    String result = "";

    if (item != null)
    {
      String title = item.title;
      boolean hasTitle = (title != null) && (title.length() > 0);

      if (hasTitle)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear)
        {
          // Parentheses are added only when at least one of album, artist or year is non-empty.
          // Each later part is preceded by ", ", so no leading comma can appear.
          title = title + " (";
          if (hasAlbum)
          {
            title = title + album;
            if (hasArtist)
            {
              title = title + ", " + artist;
            }
            if (hasYear)
            {
              title = title + ", " + year;
            }
          }
          else if (hasArtist)
          {
            title = title + artist;
            if (hasYear)
            {
              title = title + ", " + year;
            }
          }
          else if (hasYear)
          {
            title = title + year;
          }

          // title (<album>, <artist>, <year>)
          title = title + ")";
        }

        // Append the URI if the item is shareable...
        boolean shareable = item.isRemote();
        // Remote items get their uri appended so a shared message points at the stream.
        if (shareable)
        {
          if (title.length() > 0)
          {
            title = title + " ";
          }

          title = title + item.uri;
        }

        result = title;
      }
      else
      {
        // With no title, the uri alone is used. If that is empty too, result stays "".
        String uri = item.uri;
        hasTitle = (uri != null) && (uri.length() > 0);
        if (hasTitle)
        {
          result = item.uri;
        }
      }
    }

    // Every path goes through this format, so even a null item yields the listening_to text with
    // an empty argument.
    result = getString(R.string.listening_to, result);
    return result;
  }

  /**
   * A toolbarColor of -1 means no swatch, and the controls keep their background. textColor is
   * passed on as is, so -1 makes applyThemeColors resolve the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Refreshes the player controls from the audio service when it plays this playlist.
   */
  private void refreshPlaybackUi()
  {
    // Acts only when the service is bound and its playlist is this one. The title is written only
    // when no title view is cached; playTrack and onStop clear the cache so the next refresh
    // rewrites it. A position of -1 is shown as "0:00".
    if ((audioService != null) && isPlaylistPlaying())
    {
      if (audioService.hasCurrentTrack())
      {
        // trackTitleView is null after onStop or playTrack, which is what lets this refresh write
        // the service's now-playing text.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // show current track position
        int currPos = audioService.getPosition();
        setTimeText((currPos != -1) ? TimeFormatter.format(currPos) : "0:00");

        if (audioService.isPlaying() && (timeCurrentView != null))
        {
          // Removing before posting keeps a single ticker chain. Otherwise every refresh would add
          // another once-a-second update.
          timeCurrentView.removeCallbacks(progressTicker);
          timeCurrentView.postDelayed(progressTicker, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Flipped on every blink run. The time text is made visible when blinkState is true and hidden
   * when it is false.
   */
  private boolean blinkState = false;

  /**
   * BlinkTimer repeatedly runs this Runnable while paused, toggling the time text. It does nothing
   * until timeCurrentView has been found. stopBlinking forces the view visible again.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(
      new Runnable()
      {
        @Override
        public void run()
        {
          if (timeCurrentView != null)
          {
            timeCurrentView.setVisibility(
                blinkState ? View.VISIBLE : View.INVISIBLE);

            blinkState = !blinkState;
          }
        }
      });

  private CacheSession playerHelper;

  // UI elements:
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * These views are looked up lazily with findViewById and cached. seekBar and trackTitleView are
   * cleared in onStop so later lookups find the views afresh.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  // Cleared when the activity stops
  private TextView trackTitleView;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Created once by setToastText, and reused with setText and show for each later message.
   */
  private Toast toast = null;

  /**
   * Start values for the tint colors. applyThemeColors replaces themeColor when an explicit color
   * or a toolbar_theme style is available, and always sets accentColor.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;

  /**
   * A themeColor of -1 means the primary color of the toolbar_theme style is used. If that
   * attribute is unresolved, the previous field value is kept. The accent is taken from the same
   * style, or otherwise equals themeColor. The play, pause and stop icons are tinted with SRC_IN,
   * and the title and time texts are colored; views not in the layout are skipped.
   */
  private void applyThemeColors(int themeColor)
  {
    if (themeColor == -1)
    {
      int styleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (styleRes != 0)
      {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleRes));
        this.themeColor = themeColor;
      }
    }
    else
    {
      this.themeColor = themeColor;
    }

    // The accent defaults to the theme color. It is replaced only when the toolbar_theme style
    // resolves.
    accentColor = this.themeColor;
    int styleRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (styleRes != 0)
    {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, styleRes), this.themeColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(this.themeColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(this.themeColor);
    }

    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null)
    {
      stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * serviceBinding is set before bindService, so onStart and playTrack don't bind a second time
   * while a connection is still pending. onStop clears both flags when it unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * On connect: take the service from the binder, refresh the controls, and start blinking if the
   * service is paused on this playlist. Then reconcile playlists. An empty service playlist
   * receives ours. An equal one is adopted, because the service's object carries the playback
   * state. A different one is left playing. Pending autoplay is handled last.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder only holds a reference to the service, so the reference is read back and cast.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      // If the service is paused on this playlist, start blinking.
      if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }

      // Reconciling needs both objects. If the playlist isn't built yet, refreshList performs the
      // autoplay part once it is.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist is treated like no playlist at all, and ours replaces it.
        if ((servicePlaylist == null) || servicePlaylist.size() == 0)
        {
          // Give the service our playlist...
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          // Same playlist: use the service's copy, since it holds the playback state.
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay may start only if the service is stopped, or is paused on a different playlist.
        // Example: paused on this same playlist gives false, so the user's pause is kept.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // A specific track from the launch intent takes precedence over the default of track 0.
        // Both requests are consumed here whether or not playback started, so later reconnects
        // don't trigger them again.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        // Begin playing first?
        else if (autoPlayPending)
        {
          if (canAutoPlay)
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    // Only the flag is cleared. audioService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  /**
   * On connect, the shared cache file is selected first, then the activity's own cache file name
   * is passed to mergeAndDelete. The order makes sure a cache is selected before the merge.
   */
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // Make sure that we've got a cache selected
      cacheService.selectFile("audio_cache.dat");
      // Runs on every connection, i.e. on every onStart.
      cacheService.mergeAndDelete("Radio93362_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      playerHelper = null;
    }
  };

  /**
   * statusText is updated even if the title view can't be found, so saved state and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String title)
  {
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
   * Looks the time view up on first use and caches it. Nothing happens if the layout lacks it.
   */
  private void setTimeText(String text)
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
   * Null or empty text is ignored. The single Toast is made on the first message and only
   * re-texted and shown after that.
   */
  private void setToastText(String text)
  {
    if ((text != null) && (text.length() > 0))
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
   * Sets the playlist's current index first, then fetches the item through the adapter, so without
   * an adapter or a valid item nothing is started. The playlist is pushed to the service and a
   * play intent carrying TRACK_INDEX goes through startService. The service is bound if needed,
   * otherwise the controls are refreshed. When audioService is null, only the index change takes
   * effect.
   */
  private void playTrack(int selectedIndex)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(selectedIndex);
    }

    // The adapter is read without a null check on recyclerView, so this must run after onCreate
    // has found the view.
    AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();

    AudioItem selectedItem = ((listAdapter != null)
        ? listAdapter.getItem(selectedIndex) : null);
    if (selectedItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(this.playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // Start the media player from the service, even if it's already playing it.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedIndex);
        startService(intent);

        // Forgetting the title view makes the next refreshPlaybackUi write the new now-playing
        // text.
        trackTitleView = null;
        if (!this.serviceBound)
        {
          this.serviceBinding = true;
          bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * The playlist shown in the list. It may be swapped for the service's copy on connect, or for
   * the manager's loaded or expanded playlist.
   */
  private Playlist playlist;

  //=============================================
  // progress ticker
  private final Handler handler = new Handler();
  /**
   * Each run reads the service position, updates the seek bar when it exists and the time text,
   * and posts itself again after 1000 ms only while the service is playing. The chain therefore
   * ends on pause or stop, and refreshPlaybackUi restarts it.
   */
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position, so the text shows "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          // If we're still playing, repost in a second to keep updated...
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressTicker, 1000);
          }
        }
        else
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressTicker, 1000);
          }
        }
      }
    }
  };

  /**
   * The intent carries only the file name. The playlist itself travels through the manager's
   * static slot, so it must be set before startService. The manager answers with PLAYLIST_SAVED or
   * ERROR.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.pridetia.britishradio.Radio93362.PlaylistManager.action.SAVE", null, this,
        Radio93362_PlaylistManager.class);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93362_playlist.json");

    Radio93362_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * BlinkTimer toggles the time text until stopBlinking is called.
   */
  private void startBlinking()
  {
    if (blinkHelper != null)
    {
      blinkHelper.start();
    }
  }

  /**
   * Does nothing until the time view has been found. Otherwise it stops the timer and leaves the
   * text visible, whatever state the last blink left it in.
   */
  private void stopBlinking()
  {
    if ((blinkHelper != null) && (timeCurrentView != null))
    {
      blinkHelper.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resets the seek bar, looking it up on first use, and the time text to the start.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }

    setTimeText("0:00");
  }

  /**
   * False for a missing cache service or a null or empty key. Otherwise checks that the file at
   * the service's path for that key exists.
   */
  private boolean cachedFileExists(String key)
  {
    return (cacheService != null) && (key != null) && (key.length() > 0)
        && new File(cacheService.getFilePath(key)).exists();
  }

  //==============================================================================================
  // AudioService BroadcastReceivers

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Broadcasts are ignored unless the service's playlist is this one. STATE_CHANGED maps the
     * state name to button, blink and title updates. POSITION_CHANGED moves the progress display.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlaylistPlaying())
      {
        return;
      }

      if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
      {
        String playbackState = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
        intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold a PlaybackState name; valueOf turns it back into the enum.
        switch (AudioService.PlaybackState.valueOf(playbackState))
        {
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            // Reset to top
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          }

          // Stopping resets progress and buttons. The title is blanked unless it already shows the
          // no_track placeholder, which is kept.
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;
          }

          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          case Paused:
          {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }

          default:
          {
            break;
          }
        }

        // In case there are icons to toggle.
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        // Every state change redraws the rows, since row icons may depend on playback state.
        if (listAdapter != null)
        {
          listAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
      {
        // The position extra defaults to 0. The seek bar moves only when it has been found, while
        // the text always updates.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty or missing title becomes the no_track placeholder.
        String title = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

        // If we have no title for the new track,
        // show a dummy entry...
        if ((title == null) ||
            (title.length() == 0))
        {
          title = getString(R.string.no_track);
        }
        else
        {
          // A new title arriving while stopped is blanked unless the placeholder is showing, which
          // matches the Stopped handling above.
          if ((audioService != null) &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) &&
              !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }

        setTrackTitle(title);
      }
      else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
      {
        // Errors replace the title only when a message is present.
        String errorMsg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

        if (errorMsg != null)
        {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist. NOT_LOADED
   * falls back to expanding. An ERROR about expanding stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service against the previously
        // shown playlist. It is true when the service has no playlist or has that same one.
        boolean playlistExists = ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist)));

        // Loaded playlists always start with repeat OFF and take the current shuffle mode,
        // overriding whatever was stored.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio93362_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromManager(playlist);

          refreshList();

          // The loaded playlist is written straight back, now with those modes applied.
          savePlaylist();

          // The service gets the new list only if it had none or was already on this playlist. A
          // different playlist playing in the service is left alone here.
          if (playlistExists)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          // If the service is paused on this playlist, start blinking.
          if ((audioService != null) && isPlaylistPlaying()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }
        }
      }
      else if ("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was stored, for example the file is too old or absent, so the playlist is
        // rebuilt.
        expandPlaylist();
      }
      else if ("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Like LOADED, except for two things. There is no save here, because expandPlaylist asked
        // the manager to save after expanding. And the spinner stops even when no playlist came
        // back.
        boolean playlistExists = ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio93362_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromManager(playlist);

          refreshList();

          if (playlistExists)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Placed outside the null check, so an expansion that yields nothing still ends the
        // spinner.
        stopRefreshAnimation();
      }
      else if ("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must be a PlaylistStatus name. Only expansion errors change the UI;
        // load and save errors are ignored.
        String showStatus = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
        if (showStatus != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(showStatus);

          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break;
            }

            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }

            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * refreshMenuItem is non-null only while the menu contains the refresh action. refreshSpinning
   * is true only when a spin was wanted but no menu item existed yet; onCreateOptionsMenu then
   * starts it. needRefreshAction decides whether the refresh item stays in the menu.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;

  // If true, we know that the playlist can be dynamic expanded.
  // Otherwise, we know it must be loaded and static.
  private boolean playlistExpandable;

  /**
   * Set in onCreate. Consumed by whichever of onServiceConnected and refreshList first runs with
   * both a playlist and a bound service.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * Fixed switches for the context menu entries. The ringtone entry also requires a phone, per
   * hasCellularService.
   */
  private boolean alarmAllowed = false;
  private boolean notificationAllowed = false;
  private boolean ringtoneAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;

  /**
   * Set true when the activity hands over a non-configuration instance and reset in onPause.
   * displayRotation is read from the default display in onCreate.
   */
  private boolean retainingConfig;
  private int displayRotation = -1;

  /**
   * True while the track-info dialog shows. Its OK button and cancel clear it. While true,
   * onCreate loads the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;

  /**
   * The uri of the last live stream whose metadata request failed. That stream is not queried
   * again. Declared volatile because it is written from the task listener.
   */
  volatile String lastBadHtml;

  /**
   * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml "a",
   * "b" gives true, while "a" and null give false.
   */
  private boolean differsFromLastBadHtml(String html)
  {
    boolean result = false;
    if (html != null)
    {
      if (!html.equals(lastBadHtml))
      {
        result = true;
      }
    }

    return result;
  }

  /**
   * Marks that the instance is going through a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the in-flight info item, the last failing stream, and the dialog flag and contents. The
   * dialog's scroll offset is taken from the live view only while it shows; otherwise the last
   * stored offset is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
    {
      outState.putParcelable(ACTION_GETTING_TRACK_INFO, trackInfoItem);
    }

    outState.putString(ACTION_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(ACTION_SHOWING_TRACK_INFO, showingTrackInfo);

    // trackInfoView exists only after onCreateDialog has inflated the info layout.
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(ACTION_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(ACTION_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(ACTION_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(ACTION_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(ACTION_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(ACTION_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(ACTION_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(ACTION_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
    outState.putBoolean(ACTION_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(ACTION_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(ACTION_STATUS_TEXT, statusText);
  }

  /**
   * State is read back in onCreate rather than here.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Supplies the activity layout. onCreate then finds the controls stub and the RecyclerView
   * inside it.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Wires the controls, the list and the restored state, then picks the playlist source. If the
   * manager is idle, an expandable playlist is loaded from its file and a static one is built at
   * once. If the manager is busy, only the flags are set and the spinner starts when it is
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Context context = this;

    broadcastManager = LocalBroadcastManager.getInstance(context);

    setToolbarTitle(R.string.Radio93362_activity_title);

    // The music controls come from a ViewStub swapped for the radio_controls layout. A failed
    // inflation hides the stub.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated view with the id from its own layout, which onToolbarSwatchReady
      // looks up as music_controls.
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }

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

    // Requires recycler in the layout, since it is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // A brandNameRes of -1 means no subclass set it, so the accent from ThemeColors is used. Share
    // messages later turn it into a color name.
    if (brandNameRes == -1)
    {
      this.brandNameRes = ThemeColors.getAccentColor(this);
    }

    // gettingTrackInfo is true when an info request was pending at save time. It later shortens
    // the playlist load age to 0.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(ACTION_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(ACTION_LAST_BAD_HTML);

      trackInfoItem = (AudioItem)savedInstanceState.getParcelable(ACTION_GETTING_TRACK_INFO);
      gettingTrackInfo = (trackInfoItem != null);

      trackInfoTitle = savedInstanceState.getString(ACTION_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(ACTION_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(ACTION_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(ACTION_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(ACTION_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(ACTION_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(ACTION_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(ACTION_STATUS_TEXT);
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean(ACTION_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(ACTION_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(ACTION_PLAYLIST_IS_EXPANDABLE);
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      // Autoplay extras are honoured only on a fresh start, never on recreation. Example: a fresh
      // launch with no extras gives autoPlayTrack -1 and autoPlayPending true, so track 0 plays
      // once the service and the playlist are ready.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // A launch from the notification doesn't start track 0, so the service's current playback
    // continues.
    this.autoPlayPending = ((savedInstanceState == null) && !fromNotification);

    // While the manager is loading or expanding, its broadcast will deliver the playlist, so
    // nothing is started here.
    if (!Radio93362_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio93362_track_types, R.array.Radio93362_track_files);

      if (this.playlistExpandable)
      {
        // The refresh action is shown once the playlist is loaded.
        this.needRefreshAction = true;

        // The maximum age is 0 while the info dialog is showing or pending; otherwise it is
        // 86400000 ms, the 24 hours in the comment.
        long playlistLimit = ((showingTrackInfo || gettingTrackInfo)) ? 0
            : 86400000; // (1000*60*60*24);

        loadPlaylist(playlistLimit);
      }
      else
      {
        // A static playlist is built synchronously from the same resource arrays that
        // expandPlaylist sends to the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Radio93362/radio_playlist_461289_504518_93362";
        expander = expander.withResources(this,
            R.array.Radio93362_track_files,
            R.array.Radio93362_track_titles,
            R.array.Radio93362_track_descriptions,
            R.array.Radio93362_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      // On recreation these flags came from the Bundle, so they are derived from the resources
      // only on a fresh start.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio93362_track_types, R.array.Radio93362_track_files);
        needRefreshAction = this.playlistExpandable;
      }

      if (Radio93362_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 makes the tint colors come from the toolbar_theme style.
    applyThemeColors(-1);
  }

  /**
   * For expandable playlists, syncs with the manager's stored status on return. EXPANDED expands
   * again, and SAVED reloads if the file is younger than 86400000 ms. Other statuses leave the
   * list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Radio93362_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000); // (1000*60*60*24);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info fetch and drops the item and the service reference before the superclass
   * tears down.
   */
  @Override
  protected void onDestroy()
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

  /**
   * Reads the player type, binds the audio service unless it is bound or binding, binds the cache
   * service, registers the three receivers, and refreshes the controls. onStop undoes each of
   * these.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    Context context = this;
    streamType = PodcastPreferences.getPlayerType(context);

    // The bind intent carries the START action and PLAYER_TYPE 3. BIND_AUTO_CREATE creates the
    // service if needed.
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;

      Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, context, AudioService.class);
      intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound on every start without a check. onStop unbinds it on every stop to match.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

    // Filters take the actions each receiver switches on, plus CATEGORY_DEFAULT.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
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
      IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.britishradio.Radio93362.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Share is shown as an always-visible action with an icon, or removed. Refresh stays only when
   * needRefreshAction is set, and its item is remembered so the spinner can expand it. A spin
   * requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuShown)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // While refresh is absent, refreshMenuItem is null, so startRefreshAnimation only records
    // refreshSpinning.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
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
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Repeat items need a playlist. Stop sends the service's stop action. Refresh saves the scroll
   * and playback state and then expands. Share builds a text from the current track. Items left
   * unhandled go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false, so after the shuffle change the item also reaches
        // super.onOptionsItemSelected.
        handled = false;
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      }

      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      }

      // State is saved before expanding so the list position and current track survive the
      // replacement.
      case R.id.refresh:
      {
        savePlaybackState();

        expandPlaylist();

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.share:
      {
        String shareMsg = "";
        // The service's now-playing text is used unless it is empty or the no_track placeholder. A
        // remote current item adds a space and its uri.
        if ((audioService != null) && audioService.hasCurrentTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0)
              && !trackTitle.equals(getString(R.string.no_track)))
          {
            shareMsg = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote())
          {
            if (shareMsg.length() > 0)
            {
              shareMsg = shareMsg + " ";
            }

            shareMsg = shareMsg + currentItem.uri;
          }
        }
        else if (playlist != null)
        {
          // Without a service track, the playlist's current item is described. An index of -1
          // leaves the message empty.
          if (playlist.getCurrentIndex() != -1)
          {
            shareMsg = describeTrack(playlist.getCurrentItem());
          }
        }

        // An empty message falls back to listening_to with the color name from brandNameRes.
        if (shareMsg.length() == 0)
        {
          shareMsg = getString(R.string.listening_to, ThemeColors.getColorName(this, brandNameRes));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        startActivity(intent);

        handled = true;
        break;
      }

      default:
      {
        handled = false;
        break;
      }
    }

    if (!handled)
    {
      boolean result = super.onOptionsItemSelected(item);
      if (result)
      {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Every pause stores the list scroll and the playback state, and ends the configuration-change
   * mark.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();

    retainingConfig = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Inflated once in onCreateDialog for the info dialog. onPrepareDialog and onSaveInstanceState
   * read views from it.
   */
  private View trackInfoView;

  /**
   * The progress dialog is indeterminate; cancelling it stops the fetch. The info dialog wraps
   * trackInfoView, and its OK button and cancel both clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_PROGRESS_ID:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                // Cancelling stops the task and forgets the item. The dialog is removed, so the
                // next showDialog rebuilds it and onPrepareDialog starts a fresh fetch.
                if (trackInfoTask != null)
                {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(DIALOG_PROGRESS_ID);
                }
              }
            }
        );

        return dialog;
      }

      case DIALOG_TRACK_INFO_ID:
      {
        Context context = this;
        int layout = R.layout.audio_track_info;
        trackInfoView = LayoutInflater.from(context).inflate(layout, null);

        // OK just ends the showing state; the managed dialog then dismisses itself.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };

        return new android.support.v7.app.AlertDialog.Builder(context).setIcon(R.drawable.ic_note_dark).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create();
      }

      default:
      {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * For the info dialog, fills the fields on every show. For the progress dialog this is where the
   * fetch starts, because each showDialog(DIALOG_PROGRESS_ID) runs it. showTrackInfo therefore
   * removes that dialog when it is done.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO_ID:
      {
        if (showingTrackInfo && (trackInfoView != null))
        {
          // A missing or empty title is shown as track_has_no_title.
          String trackInfoTitle = this.trackInfoTitle;
          if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
          {
            trackInfoTitle = getString(R.string.track_has_no_title);
          }

          TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (title != null)
          {
            title.setText(trackInfoTitle);
          }

          // Prepare fields; don't show empty fields.
          View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
          // Each field's heading, separator and text are shown together when the value is
          // non-empty and hidden together otherwise. The same pattern repeats for album, year,
          // stream info and description.
          View artist_line = trackInfoView.findViewById(R.id.artist_line);
          TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artist_heading != null)
            {
              artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null)
            {
              artist_line.setVisibility(View.VISIBLE);
            }
            if (artist_text != null)
            {
              artist_text.setText(trackInfoArtist);
              artist_text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artist_heading != null)
            {
              artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null)
            {
              artist_line.setVisibility(View.GONE);
            }
            if (artist_text != null)
            {
              artist_text.setVisibility(View.GONE);
            }
          }

          View album_heading = trackInfoView.findViewById(R.id.album_heading);
          View album_line = trackInfoView.findViewById(R.id.album_line);
          TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (album_heading != null)
            {
              album_heading.setVisibility(View.VISIBLE);
            }
            if (album_line != null)
            {
              album_line.setVisibility(View.VISIBLE);
            }
            if (album_text != null)
            {
              album_text.setText(trackInfoAlbum);
              album_text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (album_heading != null)
            {
              album_heading.setVisibility(View.GONE);
            }
            if (album_line != null)
            {
              album_line.setVisibility(View.GONE);
            }
            if (album_text != null)
            {
              album_text.setVisibility(View.GONE);
            }
          }

          View year_heading = trackInfoView.findViewById(R.id.year_heading);
          View year_line = trackInfoView.findViewById(R.id.year_line);
          TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (year_heading != null)
            {
              year_heading.setVisibility(View.VISIBLE);
            }
            if (year_line != null)
            {
              year_line.setVisibility(View.VISIBLE);
            }
            if (year_text != null)
            {
              year_text.setText(trackInfoYear);
              year_text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (year_heading != null)
            {
              year_heading.setVisibility(View.GONE);
            }
            if (year_line != null)
            {
              year_line.setVisibility(View.GONE);
            }
            if (year_text != null)
            {
              year_text.setVisibility(View.GONE);
            }
          }

          View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcast_heading != null)
            {
              shoutcast_heading.setVisibility(View.VISIBLE);
            }
            if (shoutcast_line != null)
            {
              shoutcast_line.setVisibility(View.VISIBLE);
            }
            if (shoutcast_text != null)
            {
              shoutcast_text.setText(trackInfoShoutcast);
              shoutcast_text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcast_heading != null)
            {
              shoutcast_heading.setVisibility(View.GONE);
            }
            if (shoutcast_line != null)
            {
              shoutcast_line.setVisibility(View.GONE);
            }
            if (shoutcast_text != null)
            {
              shoutcast_text.setVisibility(View.GONE);
            }
          }

          View description_heading = trackInfoView.findViewById(R.id.description_heading);
          View description_line = trackInfoView.findViewById(R.id.description_line);
          TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (description_heading != null)
            {
              description_heading.setVisibility(View.VISIBLE);
            }
            if (description_line != null)
            {
              description_line.setVisibility(View.VISIBLE);
            }
            if (description_text != null)
            {
              description_text.setText(trackInfoDescription);
              description_text.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              // Restore the scroll position once the content has been laid out.
              if (scrollView != null)
              {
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
            if (description_heading != null)
            {
              description_heading.setVisibility(View.GONE);
            }
            if (description_line != null)
            {
              description_line.setVisibility(View.GONE);
            }
            if (description_text != null)
            {
              description_text.setVisibility(View.GONE);
            }
          }
        }

        break;
      }

      case DIALOG_PROGRESS_ID:
      {
        // Copied into a final local so the listeners keep the requested item after trackInfoItem
        // is cleared.
        final AudioItem requestedItem = trackInfoItem;
        if (requestedItem != null)
        {
          // Live streams are asked for stream metadata, except a stream whose last request failed.
          // Files go through a tag reader instead.
          if (requestedItem.type.isLiveStream())
          {
            // differsFromLastBadHtml is false for the last failing uri, so that stream is shown
            // without metadata instead of being queried again.
            if (differsFromLastBadHtml(requestedItem.uri))
            {
              trackInfoItem = requestedItem;
              StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
              {
                @Override
                public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                {
                  // A non-null badHtml marks failure. The failing stream is then recorded, and the
                  // item is shown with empty metadata.
                  if (badHtml != null)
                  {
                    onTrackInfoFailed(0, badHtml);
                  }
                  else
                  {
                    onTrackInfoReceived(info);
                  }
                }

                public void onTrackInfoReceived(ShoutcastInfo info)
                {
                  showTrackInfo(requestedItem, info);
                }

                public void onTrackInfoFailed(int fileResId, String from_uri)
                {
                  // Remember the failing stream so it isn't queried again.
                  lastBadHtml = requestedItem.uri;
                  showTrackInfo(requestedItem, ShoutcastInfo.empty());
                }
              };

              StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{requestedItem.uri});
            }
            else
            {
              // Show the item without stream metadata.
              showTrackInfo(requestedItem, ShoutcastInfo.empty());
            }
          }
          else
          {
            // Files have their tags read by AssetInfoTask when bundled as assets, or by
            // StreamInfoTask otherwise. Both report to the same listener.
            trackInfoItem = requestedItem;

            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfoLoaded(AudioItem details)
              {
                // null details count as failure, and the bare item is shown with null metadata.
                // Otherwise the tags keep their own title when present and always take the item's
                // description.
                if (details == null)
                {
                  onTrackInfoFailed(0, requestedItem.uri);
                }
                else
                {
                  // The file's tags are shown, with the item's description, and its title when
                  // the tags hold none.
                  if ((details.title == null) || (details.title.length() == 0))
                  {
                    details.title = requestedItem.title;
                  }
                  details.description = requestedItem.description;
                  onTrackInfoReceived(details, ShoutcastInfo.empty());
                }
              }

              public void onTrackInfoReceived(AudioItem tags, ShoutcastInfo info)
              {
                showTrackInfo(tags, info);
              }

              public void onTrackInfoFailed(int fileResId, String from_uri)
              {
                showTrackInfo(requestedItem, null);
              }
            };

            // Assets are opened here, on the calling thread, and the descriptor is handed to the
            // task.
            if (requestedItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;

              try
              {
                // A non-empty playlist folder is prefixed. Example: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                String fileName = requestedItem.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder))
                {
                  fileName = folder + "/" + fileName;
                }

                AssetFileDescriptor assetFileDesc = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[]{assetFileDesc});
              }
              catch (IOException e)
              {
                // The pending state is cleared so a later request can try again, and the item is
                // still shown without metadata.
                e.printStackTrace();

                // Abort so that we can try again later.
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          showTrackInfo(requestedItem, null);
                        }
                      });
                }
              }
            }
            else
            {
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{requestedItem.uri});
            }
          }
        }
        else
        {
          // If we've been canceled, don't let the dialog linger.
          if (handler != null)
          {
            // The removal is posted so it runs after showDialog has finished with this dialog.
            handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(DIALOG_PROGRESS_ID);
                  }
                });
          }
        }

        break;
      }
    }
  }

  /**
   * Both buttons report to the same listener, which tells them apart by button id. The cancel
   * listener covers back and touches outside.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Needs mounted external storage, a playlist, and a valid index. Live streams are refused, and
   * so is a ringtone on a device without a phone. Otherwise SetRingtoneService gets the item, the
   * playlist folder and the type. Each refusal is reported in a long Toast.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(itemIndex)
            ? playlist.getItem(itemIndex) : null;
        if (item != null)
        {
          // Only files can become ringtones, so a live stream gets an error naming the requested
          // sound type.
          if (item.type.isLiveStream())
          {
            String cause = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, cause), Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The folder travels with the item, since the item's uri alone doesn't locate the
            // file.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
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
      String cause = getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeName(ringtoneType));

      Toast.makeText(this, cause, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Turns a RingtoneManager type into its display name. Any other type throws
   * IllegalArgumentException, so callers pass only the three types above.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int formatId = 0;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        formatId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        formatId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        formatId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return getString(formatId);
  }

  /**
   * True when the service's playlist isSameAs this one, whatever the play state. Example: the
   * service paused on this playlist still gives true.
   */
  private boolean isPlaylistPlaying()
  {
    boolean result = false;
    if (audioService != null && playlist != null)
    {
      if (playlist.isSameAs(audioService.getPlaylist()))
      {
        result = true;
      }
    }

    return result;
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only while playing this playlist; otherwise play shows. Exactly one of the two
    // is visible once both are found.
    boolean showPause = playing && isPlaylistPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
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
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Play hands the playlist to the service and starts its current index (0 without a playlist).
   * Stop and pause go to the service. Prev and next go to the service when it plays this playlist,
   * and otherwise only move the local selection. Shuffle toggles the mode, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(this.playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
          intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // When another playlist is playing, prev and next only move this list's selection and
        // redraw it, without touching playback.
        if (isPlaylistPlaying())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        if (isPlaylistPlaying())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        // Toggles between the two shuffle modes and toasts the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
        // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Each tap moves on from the playlist's current repeat mode.
        switch (repeatMode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }

          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }

          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }

          default:
          {
            break;
          }
        }
      }
    }
  }

  /**
   * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE under a fixed name.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // The saved mode, else the playlist's, then the service's, and SEQUENTIAL when neither exists.
    Playlist.ShuffleMode mode = null;
    // A saved value must be a ShuffleMode name, because valueOf turns it back into the enum.
    SharedPreferences prefs = getAudioPreferences();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null)
    {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    // The playlist's and the service's modes are returned directly, so these fallbacks are never
    // written to the preferences.
    if (mode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }

      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Applies the mode to the service and the playlist, commits it to the preferences synchronously,
   * and toasts the message when one is given.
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

    if ((message != null) && (message.length() > 0))
    {
      setToastText(message);
    }
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist (possibly the same object),
   * then stores it and toasts. The service itself gets no separate call.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }

    // The service's playlist is updated even when it is a different playlist from the one shown.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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

    if ((message != null) && (message.length() > 0))
    {
      setToastText(message);
    }
  }

  /**
   * Aligns a playlist from the manager with the service before handing it over. If the service
   * holds a playlist that neither matches the shown one nor isSameAs the new one, the method
   * returns and the service keeps its own. Otherwise the service's current track is found in the
   * new list, and the new list takes the service's playback state.
   */
  private void setPlaylistFromManager(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();

        // Callers assign playlist to newPlaylist first, so this compares the service's playlist
        // with the incoming one.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          // Keep the service's current track selected in the new playlist.
          int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if the item at that index is the service's current
          // item. Otherwise the item is looked up in the new list by indexOf, then by uri.
          if ((serviceCurrentIndex == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem()))
          {
            AudioItem mediaCurrentItem = audioService.getCurrentItem();
            if (mediaCurrentItem != null)
            {
              serviceCurrentIndex = newPlaylist.indexOf(mediaCurrentItem);

              if (serviceCurrentIndex == -1)
              {
                serviceCurrentIndex = newPlaylist.indexOfUri(mediaCurrentItem.uri);
              }
            }
            else
            {
              serviceCurrentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(serviceCurrentIndex))
          {
            newPlaylist.setCurrentIndex(serviceCurrentIndex);
          }
        }

        // The new playlist takes the service's playback state, so saving it later records the real
        // state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * cancels the cache sync, unbinds both services, unregisters the receivers, stops the ticker and
   * blinking, and forgets cached views. Each of these mirrors onStart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio93362_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Cancelled here so the task doesn't keep running while the screen is stopped.
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(this.serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unbound without a check, matching the unconditional bind in onStart.
    unbindService(this.cacheConnection);
    cacheBound = false;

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
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressTicker);
    }
    if (blinkHelper != null)
    {
      blinkHelper.stop();
    }

    // Forgetting these views makes later lookups find them afresh, and makes the next refresh
    // rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * The running cache sync, if any. onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Brings the cache states of the playlist items in line with the cache files and the player.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute. doInBackground reads the activity's playlist and services from
     * this reference on a background thread.
     */
    Radio93362 activity;

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Walks the playlist and fixes each cached item's state. The cached flag is kept only while
     * caching is enabled and the file exists. A DOWNLOADED item becomes cached if its file exists,
     * and NONE otherwise. With the service bound, queued items may start downloading, stale
     * PLAYING or STREAMING marks become STOPPED, and the item now playing gets the player's state.
     * The result is true if anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean result = false;

      // Without a playlist or a cache service, nothing is checked and the result is false.
      if ((this.activity.playlist != null) &&
          (this.activity.cacheService != null))
      {
        boolean keepDownloaded = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // For a different playlist, nowPlaying is an empty item, so no row counts as playing.
          AudioItem nowPlaying = samePlaylist
              ? this.activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); ++i)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              // isPlaying is only meaningful together with samePlaylist, and the checks below test
              // both.
              boolean isPlaying = item.isSameAs(nowPlaying);

              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                // A cached flag survives only while caching is enabled and the file is still on
                // disk. Example: caching turned off clears the flag even if the file exists.
                if (cacheItem.cached)
                {
                  boolean valid = keepDownloaded && this.activity.cachedFileExists(uri);
                  if (!valid)
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download becomes cached if it can be kept. Otherwise it returns to
                  // NONE.
                  boolean valid = keepDownloaded && this.activity.cachedFileExists(uri);
                  if (valid)
                  {
                    this.activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                CacheItem.CacheState status = cacheItem.state;

                // Queued items start downloading only when auto-download is on, and only
                // downloadable, non-live items are sent.
                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    this.activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                    && (!samePlaylist || !isPlaying))
                {
                  // Any row still marked PLAYING or STREAMING that isn't the service's current
                  // item is set to STOPPED.
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The playing row gets STREAMING or PLAYING while the service plays, and PAUSED
              // while it is paused.
              if (samePlaylist && isPlaying)
              {
                CacheItem.CacheState playerState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    playerState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    playerState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A service that is neither playing nor paused leaves the row's state as it is.
                  if (!this.activity.audioService.isPaused())
                  {
                    continue;
                  }

                  playerState = CacheItem.CacheState.PAUSED;
                }

                this.activity.cacheService.setItemStatus(uri, playerState);
                result = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the cached flags are corrected, and no play states are touched.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); ++i)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                // A row that is still valid is skipped with continue, so it doesn't mark the
                // result changed.
                if (cacheItem.cached)
                {
                  if (keepDownloaded && this.activity.cachedFileExists(uri))
                  {
                    continue;
                  }

                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  // Only rows in the DOWNLOADED state need work; every other state is skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }

                  if (keepDownloaded && this.activity.cachedFileExists(uri))
                  {
                    this.activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                result = true;
              }
            }
          }
        }
      }

      // The Boolean travels as Object, because the task is declared with raw AsyncTask types.
      return new Boolean(result);
    }

    /**
     * Redraws the list only when something changed and the task wasn't cancelled.
     */
    @Override
    protected final void onPostExecute(Object data)
    {
      Boolean success = (Boolean)data;
      if (!isCancelled())
      {
        if (success)
        {
          if ((this.activity.recyclerView != null))
          {
            RecyclerView.Adapter rvAdapter = this.activity.recyclerView.getAdapter();
            if (rvAdapter != null)
            {
              rvAdapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is stored. -1 (no row fully visible) is stored as 0, and
      // refreshList scrolls back to it.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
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
   * Asks the manager to load the saved playlist file if it is no older than playlistAge ms. The
   * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long playlistAge)
  {
    Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93362.PlaylistManager.action.LOAD",
        null, this, Radio93362_PlaylistManager.class);

    loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93362_playlist.json");
    // 0 is what onCreate passes while track info is involved.
    loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
    startService(loadIntent);
  }

  /**
   * Places a template playlist for the resource path, with the current modes, in the manager's
   * static slot. The resource ids and the file name go in the intent. The manager is asked to save
   * after expanding, and the spinner starts. EXPANDED or an ERROR about expanding stops it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93362.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio93362_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio93362/radio_playlist_461289_504518_93362";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    // The template must be in the static slot before startService, since the manager reads it from
    // there.
    Radio93362_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio93362_track_files);
    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio93362_track_titles);
    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio93362_track_descriptions);
    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio93362_track_types);

    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93362_playlist.json");
    expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Expands the refresh action when the item exists. Otherwise it records refreshSpinning so
   * onCreateOptionsMenu can start the spin later.
   */
  private void startRefreshAnimation()
  {
    // Spin toolbar icon...
    boolean progressShown = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressShown = false;
    }

    refreshSpinning = progressShown;
  }

  /**
   * Collapses the refresh action if present, and always clears the pending spin.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // No longer spinning toolbar icon.
    refreshSpinning = false;
  }

  /**
   * The first call creates the adapter, and later calls rebind it to the current playlist. The
   * saved scroll position is then restored, and pending autoplay runs under the same rule as
   * onServiceConnected. Without a RecyclerView nothing happens.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      AudioListAdapter listAdapter = new AudioListAdapter(this, this, this,
          this.playlist, R.layout.audio_list_row_radio93362);

      recyclerView.setAdapter(listAdapter);
    }
    else
    {
      AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
      if (listAdapter != null)
      {
        listAdapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // listIndex is written by savePlaybackState. Without it the list starts at row 0.
      int index = prefs.getInt("listIndex", 0);

      // Restore the saved scroll position.
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    if ((this.playlist != null) && (audioService != null))
    {
      // Requires the service. Otherwise autoplay waits for onServiceConnected, which checks the
      // same flags.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts only if the service is stopped, or is paused on a different playlist. A
        // pause on this playlist is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  /**
   * Negative indexes are ignored. Any other tap plays that row.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0)
    {
      return;
    }

    playTrack(index);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * The row index is stored as the item id, and the group id names the action: 6 track info, 1
   * ringtone, 2 notification sound, 3 alarm sound, 4 share. A null item gets a generic header and
   * no info entry, but the other entries are still added.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    if ((playlist != null) && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is also hidden on devices that hasCellularService reports as having no
      // phone.
      if (ringtoneAllowed && hasCellularService())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the row index chosen in onCreateContextMenu, and the group id picks the action.
   * An id of -1 and unknown groups go to the superclass. Every handled group returns true, even
   * when its preconditions fail and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;

    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
      // Sets the item to look up, then shows the progress dialog. onPrepareDialog starts the fetch
      // for it.
      case 6:
      {
        if (this.playlist != null)
        {
          AudioItem contextItem = this.playlist.getItem(index);
          if (contextItem != null)
          {
            contextItem.type.isLiveStream();
            this.trackInfoItem = contextItem;
            showDialog(DIALOG_PROGRESS_ID);
          }
        }

        return true;
      }

      // Write-settings access is checked first. setRingtoneWithPermission then also checks storage
      // permission before setting the sound.
      case 1:
      {
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
          }
        }

        return true;
      }

      case 2:
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
          }
        }

        return true;
      }

      case 3:
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
          }
        }

        return true;
      }

      case 4:
      {
        if (shareAllowed)
        {
          intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              String shareMsg = describeTrack(audioItem);

              if (shareMsg.length() == 0)
              {
                shareMsg = getString(R.string.listening_to, ThemeColors.getColorName(this, brandNameRes));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            }
            else
            {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }

        return true;
      }

      // Pauses only if this row is the current track of the playlist the service is playing.
      // Otherwise nothing happens.
      case 16:
      {
        if ((audioService != null) && (this.playlist != null)
            && this.playlist.isSameAs(this.audioService.getPlaylist())
            && this.playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());

          startService(intent);
        }

        return true;
      }

      case 17:
      {
        if ((audioService != null) && (this.playlist != null)
            && this.playlist.isSameAs(this.audioService.getPlaylist())
            && this.playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());

          startService(intent);
        }

        return true;
      }

      // Resets the row's saved progress to 0. When the row is the track playing in the service,
      // playback stops first. Without a cache service, only that stop happens.
      case 18:
      {
        if ((audioService != null) && (this.playlist != null))
        {
          boolean changed = false;

          if (this.playlist.isSameAs(this.audioService.getPlaylist())
              && this.playlist.isCurrentIndex(index))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            audioService.stopPlayback();

            if (cacheService != null)
            {
              cacheService.setItemProgress(this.playlist.getUrl(index), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(this.playlist.getUrl(index), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null)
            {
              listAdapter.notifyDataSetChanged();
            }
          }
        }

        return true;
      }

      // Downloads the item and then plays it through a pending intent aimed at AudioService PLAY.
      // The intent carries the row index, the playlist id, the manager prefix, and a load intent
      // for the playlist file. Each pending intent gets its own request code from
      // RequestCodes.next.
      case 11:
      {
        if (this.playlist != null)
        {
          AudioItem contextItem = this.playlist.getItem(index);
          if ((contextItem != null) &&
              contextItem.isDownloadable() &&
              !contextItem.type.isLiveStream())
          {
            int contextId = RequestCodes.next();
            Playlist playlist = this.playlist;
            String title = contextItem.title;

            Intent contextIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                null, this, AudioService.class);

            contextIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            contextIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            if (playlist != null)
            {
              contextIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
            }

            contextIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio93362_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
            {
              contextIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
            }

            Intent loadIntent = Radio93362_PlaylistManager.createLoadIntent(
                this, "Radio93362_playlist.json");

            contextIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent contextOperation = PendingIntent.getService(
                this, contextId, contextIntent, 0);

            // With the cache service bound, the download is started directly. Otherwise an intent
            // asks AudioCacheService to download, with autoplay on.
            if (contextOperation != null)
            {
              if (cacheService != null)
              {
                cacheService.startDownload(contextItem.uri, false, true,
                    contextOperation);
              }
              else
              {
                intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", contextItem.uri);
                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", contextOperation);
                startService(intent);
              }

              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }

        return true;
      }

      // Download only, for downloadable non-live items, directly or through an intent with
      // autoplay off.
      case 12:
      {
        if (this.playlist != null)
        {
          AudioItem contextItem = this.playlist.getItem(index);
          if ((contextItem != null) &&
              contextItem.isDownloadable() &&
              !contextItem.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.downloadFile(contextItem.uri);
            }
            else
            {
              intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", contextItem.uri);
              intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        return true;
      }

      // Cancelling needs the bound cache service. Without it the request is dropped.
      case 13:
      {
        if ((this.playlist != null) && (cacheService != null))
        {
          AudioItem contextItem = this.playlist.getItem(index);
          if (contextItem != null)
          {
            cacheService.cancelDownload(contextItem.uri);
          }
        }

        return true;
      }

      // Deletes the item's cached file, through the service or an intent when it isn't bound.
      case 19:
      {
        if (this.playlist != null)
        {
          AudioItem contextItem = this.playlist.getItem(index);
          if (contextItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(contextItem.uri);
            }
            else
            {
              intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", contextItem.uri);
              startService(intent);
            }
          }
        }

        return true;
      }

      // Both groups play the chosen row, as a tap on it does.
      case 14:
      case 15:
      {
        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }
    }
  }

  /**
   * True when the telephony service is unavailable or the phone type isn't PHONE_TYPE_NONE. Only a
   * device that reports no phone gives false.
   */
  private boolean hasCellularService()
  {
    boolean result = false;

    TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((phone == null) ||
        (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
    {
      result = true;
    }

    return result;
  }

  /**
   * With real metadata (anything but the ShoutcastInfo.empty() instance, compared by identity),
   * the title gains the song title and the stream info becomes five lines: status, listeners,
   * peak, maximum and bitrate. Otherwise only the item's title is used and the stream info is
   * empty.
   */
  private void setTrackInfo(AudioItem info, ShoutcastInfo metadataInfo)
  {
    String message;
    if ((metadataInfo != null) &&
        (metadataInfo != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");

      // Example: item title "Station" and song title "Tune" give "Station", two line separators,
      // then "Tune". An empty song title leaves just "Station".
      trackInfoTitle = (metadataInfo.getSongTitle().length() > 0)
          ? info.title + lineSeparator + lineSeparator + metadataInfo.getSongTitle()
          : info.title;

      // The status line reads online for any non-zero status and offline for 0.
      message = getString(metadataInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners, metadataInfo.currentListeners, metadataInfo.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, metadataInfo.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, metadataInfo.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, metadataInfo.bitrate);
    }
    else
    {
      trackInfoTitle = info.title;
      message = "";
    }

    trackInfoShoutcast = message;
    // Artist, album and year are the item's own: a file's tags, none for a stream.
    trackInfoArtist = info.artist;
    trackInfoAlbum = info.album;
    trackInfoYear = info.year;
    trackInfoDescription = info.description;
  }

  /**
   * Clears the task and item at once so a new request can start. Then, on the main thread where
   * the handler was created, it swaps the progress dialog for the info dialog with fresh contents.
   */
  private void showTrackInfo(final AudioItem info, final ShoutcastInfo metadataInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_PROGRESS_ID);

              setTrackInfo(info, metadataInfo);

              // New contents always open scrolled to the top, unlike a restored dialog.
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO_ID);

              differsFromLastBadHtml(info.uri);
            }
          });
    }
  }

}
