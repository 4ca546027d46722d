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

import com.pridetia.britishradio.AudioService.PlaybackState;
import com.pridetia.britishradio.CacheItem.CacheState;
import com.pridetia.britishradio.Playlist.AdvanceReason;
import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Button taps, row taps and row context menus all arrive here through the three listener
 * interfaces; refreshList passes this activity to the adapter. Most actions end as intents started
 * on AudioService, AudioCacheService or SetRingtoneService, or as direct calls on a bound service,
 * and much of the screen is then updated from the service's broadcasts.
 */
public class Radio93273 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
  /**
   * Shared by all instances; isParentReachable asks it whether the parent is reachable for the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker =
          new AndromoActivity.ParentChecker();

  private static boolean defaultEnabled = true;
  /**
   * Handles the bind started in onStart or playTrack. On connect it stores the service, refreshes
   * the controls, settles which playlist object both sides use, and then consumes any pending
   * autoplay request at most once; onStop unbinds and the next onStart binds again, so this runs
   * again after every restart.
   */
  private ServiceConnection audioServiceConnection =
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              ServiceBinder binder = (ServiceBinder)service;
              // The service object comes out of the binder; updatePlaybackUi and the steps below
              // each test audioService for null before using it.
              audioService = (AudioService)binder.serviceRef.get();
              // serviceBound is set before any playTrack call below, so playTrack refreshes the UI
              // instead of binding a second time.
              serviceBound = true;

              // Show correct UI.
              updatePlaybackUi();
              if (audioService != null) {
                // A service paused on this same list makes the time text blink, matching what
                // AudioServiceReceiver does when it receives the Paused state.
                if (isPlayingCurrentPlaylist()) {
                  PlaybackState state = audioService.getPlaybackState();
                  if (state == PlaybackState.Paused) {
                    if (progressBlinker != null) {
                      progressBlinker.start();
                    }
                  }
                }
              }
              // Load playlist into service.
              if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service already holds this same list, so the activity adopts
                // the service's object with its live current index; the service holds nothing or
                // an empty list, so it is given the activity's list; or it holds a different
                // non-empty list, which is left in place and only the autoplay check below runs.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                  if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the playlist.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Make sure recycler view has correct playlist.
                    AudioListAdapter dataAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    // The adapter may still point at the activity's old object, whose current
                    // index can differ from the service's, so it is repointed to draw the right
                    // playing row.
                    if (dataAdapter != null) {
                      dataAdapter.setPlaylist(servicePlaylist);
                    }
                  }
                } else {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default autoplay of
                // track 0. Both flags are cleared so the request runs only once. Either starts
                // only when the service is stopped, or paused on another list.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same list gives sameList true and canAutoPlay
                // false, so the user's paused position is kept; a service paused on another list
                // gives canAutoPlay true and the new list starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // The return skips the default branch, so an intent asking for track 4 plays track
                // 4 and never also track 0.
                if (autoPlayTrack >= 0) {
                  if (canAutoPlay) playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
                  return;
                }
                // Else, autoplay the first track.
                if (autoPlayPending) {
                  if (canAutoPlay) playTrack(0);
                  autoPlayPending = false;
                }
              }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              // Only the bound flag is cleared here; audioService keeps its last reference until
              // onDestroy sets it to null.
              serviceBound = false;
            }
          };
  private ServiceConnection cacheServiceConnection =
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              ServiceBinder binder = (ServiceBinder)service;
              audioCacheService = (AudioCacheService)binder.serviceRef.get();
              // cacheServiceBound is cleared again in onStop and in onServiceDisconnected; the
              // service object is used through audioCacheService by the context menu actions and
              // CacheStateTask.
              cacheServiceBound = true;

              // Use this cache file for this activity.
              audioCacheService.selectFile("audio_cache.dat");

              // Merge the activity's own cache file into the shared one.
              audioCacheService.mergeAndDelete("Radio93273_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              cacheServiceBound = false;
              cacheConnection = null;
            }
          };
  /**
   * Each tick flips currentTimeView between visible and invisible, so successive ticks make the
   * time text blink. It is started for the Paused state and stopped for Preparing, Playing,
   * Stopped and in onStop; each of those stop sites also forces the view visible so it is not left
   * hidden mid-blink.
   */
  private BlinkTimer progressBlinker =
          new BlinkTimer(
                  new Runnable() {
                    public void run() {
                      if (currentTimeView != null) {
                        int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                      }
                    }
                  });
  /**
   * Reads the service's position once and reposts itself after 1000 ms only while the service
   * reports playing, so the loop ends by itself after a pause or stop. updatePlaybackUi starts it
   * and removes any earlier post first, so repeated calls do not stack loops.
   */
  private Runnable progressUpdater =
          new Runnable() {
            @Override
            public void run() {
              if (audioService == null) {
                return;
              }
              if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has none; the bar is given -1 and the text
                // falls back to 0:00 instead of a formatted time.
                if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
                }
              }
              // Else, only update the time text.
              else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                  setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                  setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
                }
              }
            }
          };
  // For track info dialog.
  int trackInfoScrollY;
  /**
   * These strings and trackInfoScrollY are the content of dialog 2: the code that opens it writes
   * them first, onPrepareDialog copies them into the views, and onSaveInstanceState stores them so
   * a recreated activity shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog 3 is fetching; non-null marks a fetch in progress. It is saved as
   * GettingTrackInfo, and onCreate treats its presence like an open info dialog when choosing the
   * playlist load age.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * isNewHtml compares a stream uri against this value and the metadata fetch is skipped on a
   * match. TrackResultListener writes it from a task callback; volatile makes that write visible
   * to the UI thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * -1 means unset; onCreate fills it with the theme accent color, whose name the share actions
   * use when they have no track text.
   */
  int defaultColor = -1;
  /**
   * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so the next
   * lookup finds them again.
   */
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * The activity's own list. It may be replaced by the service's object in onServiceConnected or
   * by the manager's loaded or expanded list, so methods read the field each time rather than
   * keeping copies.
   */
  private Playlist playlist;
  /**
   * The ringtone type (1 ringtone, 2 notification, 3 alarm) and list position of a sound request
   * waiting on a permission; -1 in both means none. They are set and cleared together so the
   * settings page or the permission result can resume the request.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private PlayerType playbackType = PlayerType.STREAM;
  private CacheSession cacheConnection;
  /**
   * One Toast is created lazily and reused, its text replaced on each showToast call.
   */
  private Toast toast = null;
  /**
   * Written by applyThemeColor, which also derives themeAccentColor from themeColor.
   */
  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;
  /**
   * Background color from onToolbarSwatchReady, also painted on the music controls.
   */
  private int toolbarColor;
  private AudioCacheService audioCacheService;
  private AudioService audioService;
  /**
   * serviceBinding is raised when bindService is called and serviceBound when the connection
   * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Whether the playlist comes from the manager rather than straight from resources; it decides
   * saving in onStop and the status check in onRestart, and survives recreation.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh launch that did not come from a notification; cleared once track 0 has been
   * considered for autoplay by onServiceConnected or refreshList.
   */
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, the main thread, so runnables posted to it run
   * on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra on a fresh create; -1 means none.
   * It takes precedence over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheStateTask cacheTask;
  /**
   * Last title given to setTrackTitle, kept even without a view so it can be saved and restored as
   * StatusText; the Stopped handling compares it against no_track.
   */
  private String statusText;
  private View trackInfoView;
  /**
   * True from the moment dialog 2 is opened until its OK or cancel; onPrepareDialog fills the
   * dialog only while it is set.
   */
  boolean showingTrackInfo;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view serves as the progress indicator while a playlist
   * expands; null before the menu exists or when the refresh item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can apply
   * it; also saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set true for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * Builds the share text for one item. Example: title Song, artist A, no album, year 1999 gives
   * Song (A, 1999); with only an album it is Song (Album). A remote item then gets a space and its
   * uri appended. With no title the uri alone is used, and a null item yields an empty value;
   * either way the text is wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String desc = "";

    if (item != null) {
      String name = item.title;
      if ((name != null) && (name.length() > 0)) {
        // Format: "Name (Artist, Album, Year)", followed by the URL for remote items.
        String artist = item.artist;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        String album = item.album;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        String year = item.year;
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasArtist || hasAlbum || hasYear) {
          desc = name + " (";

          if (hasArtist) {
            desc = desc + artist;
            if (hasAlbum) desc = desc + ", " + album;
            if (hasYear) desc = desc + ", " + year;
          } else if (hasAlbum) {
            desc = desc + album;
            if (hasYear) desc = desc + ", " + year;
          } else if (hasYear) desc = desc + year;

          desc = desc + ")";
        } else desc = name;

        if (item.isRemote()) {
          if (desc.length() > 0) desc += " ";
          desc += item.uri;
        }
      } else {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) desc = item.uri;
      }
    }

    desc = getString(R.string.listening_to, desc);

    return desc;
  }

  /**
   * The permission request code equals ringtoneType, so onRequestPermissionsResult cases 1 to 3
   * map back to the same sound type and read pendingTrackIndex for the position. The pending pair
   * is cleared here only on the granted path; the other paths leave it for the dialog listeners or
   * the permission result to clear.
   */
  private void requestStorageAndSetAudio(final int ringtoneType, final int position) {
    permissionRequestCode = ringtoneType;
    pendingTrackIndex = position;
    int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // If permission is granted, set audio file.
    if (permission == PackageManager.PERMISSION_GRANTED) {
      // Set ringtone.
      if (ringtoneType == 1) {
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
      }
      // Set notification sound.
      else if (ringtoneType == 2) {
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
      }
      // Set alarm sound.
      else if (ringtoneType == 3) {
        setAsSound(position, RingtoneManager.TYPE_ALARM);
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
    // Else, ask for permission.
    else {
      // Should we display a rationale?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Yes, so display a message.
        String msg = getString(R.string.file_save_permission_request);
        // The same listener serves both buttons: OK asks for the permission with the saved code,
        // Cancel or any other button drops the pending request, as does dismissing the dialog.
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio93273.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      // Else, just ask.
      else {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON file, passing timestamp as the
   * maximum age in milliseconds. The outcome comes back later as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long timestamp) {
    Intent intent =
            new Intent(
                    "com.pridetia.britishradio.Radio93273.PlaylistManager.action.LOAD", null,
                    this,
                    Radio93273_PlaylistManager.class);

    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93273_playlist.json");
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", timestamp);

    startService(intent);
  }

  /**
   * Takes a fetch result for item and shows dialog 2. The pending fields are cleared at once,
   * while all view work is posted through the handler so it runs on the UI thread whatever thread
   * delivered the result. A null result or the ShoutcastInfo.empty() value, compared by reference,
   * shows only the item's own title and description.
   */
  final void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    // Clear the pending request.
    pendingTask = null;
    pendingItem = null;
    // Move UI stuff to UI thread.
    if (handler != null) {
      handler.post(
              new Runnable() {
                public void run() {
                  removeDialog(3);
                  if ((result == null) || (result == ShoutcastInfo.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                  } else {
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastItemName = result.getSongTitle();
                    if (shoutcastItemName.length() > 0) {
                      // Example: item title News and song title Live give News, a blank line, then
                      // Live.
                      trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastItemName;
                    } else {
                      trackInfoTitle = item.title;
                    }

                    // Five lines: online or offline chosen by status being nonzero, then current
                    // and unique listeners, peak, maximum and bitrate.
                    String description = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(
                            R.string.metadata_bitrate, result.bitrate);

                    trackInfoShoutcast = description;
                  }

                  // Artist, album and year are blanked, so onPrepareDialog hides those sections on
                  // this path.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewHtml(item.uri);
                }
              });
    }
  }

  /**
   * Writes the mode to both the activity's list and the service's list, which may be different
   * objects, then saves its name under PLAYLIST_MODE, where getShuffleMode looks first. A null or
   * empty message skips the toast; the menu paths pass null.
   */
  private void setShuffleMode(ShuffleMode shuffleMode,
                                        String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null) {
      if (message.length() > 0) showToast(message);
    }
  }

  /**
   * Like setShuffleMode, but the service is told through setRepeatMode and the name is saved under
   * REPEAT_MODE. onClick reads the playlist's repeatMode to pick the next one, so with no playlist
   * each tap sees OFF.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    // Set audio service repeat mode.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Save to preferences.
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null) {
      if (message.length() > 0) showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or outside
   * taps go to cancelListener instead.
   */
  private void showConfirmDialog(
          String message,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when changeProgress is true and the service is on this
   * playlist. Example: the service plays another list, so passing isPlaying() true still shows the
   * play button.
   */
  private void updatePlayPauseButtons(boolean changeProgress) {
    boolean playing = changeProgress && isPlayingCurrentPlaylist();

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False for a null uri or one equal to lastBadHtml, true otherwise.
   */
  private boolean isNewHtml(String html) {
    boolean newHtml = (html != null);

    if (newHtml) {
      newHtml = !html.equals(lastBadHtml);
    }

    return newHtml;
  }

  /**
   * Opens the system page for the write settings permission with request code 50. The pending pair
   * is stored first because onActivityResult for 50 resumes through requestStorageAndSetAudio only
   * when both are set and the permission was granted.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
    // Save in case permission request page returns.
    permissionRequestCode = ringtoneType;
    pendingTrackIndex = position;

    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(
            msg,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Show the write settings permission request page.
                    {
                      Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                      intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                      startActivityForResult(intent, 50);
                    }
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Moves the service onto newPlaylist while keeping its place. When the service's list does not
   * match the activity's but is the same list, the service's current track is located in
   * newPlaylist and made current; a different list ends the method early with the service
   * untouched. The playback state is copied over, and the service receives newPlaylist even when
   * it had no list before.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          // Only migrate the current track from a matching playlist.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Try fastest method: exact index.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it points at the item the service is actually
          // playing; otherwise the item is searched in newPlaylist by equality, then by uri.
          // Example: the current item moved from index 5 to 7, so indexOf finds 7.
          if ((servicePlaylistIndex == -1) || !AudioItem.areSame(
                  servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
            AudioItem selected = audioService.getCurrentItem();

            if (selected != null) {
              // Try finding in new playlist, then by URL.
              servicePlaylistIndex = newPlaylist.indexOf(selected);
              if (servicePlaylistIndex == -1) servicePlaylistIndex = newPlaylist.indexOfUri(
                      selected.uri);
            } else {
              servicePlaylistIndex = -1;
            }
          }
          // A -1 or out of range index leaves newPlaylist's current index unchanged.
          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Tell service to switch to the new playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * -1 means no color was given: the toolbar theme's primary color is used when that theme
   * attribute resolves, otherwise themeColor keeps its previous value. The accent comes from the
   * same theme with themeColor as the fallback argument, and the play, pause and stop images and
   * the title and time text are tinted with themeColor.
   */
  private void applyThemeColor(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      // Use current theme color if available.
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        themeColor = textColor;
      }
    } else {
      themeColor = textColor;
    }

    themeAccentColor = themeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
    }

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) trackTitle.setTextColor(themeColor);

    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) timeText.setTextColor(themeColor);

    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, position is valid, the
   * item is not a live stream, and that a ringtone is only set on a device with telephony; each
   * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
   * and the RingtoneManager type, and answers through SetRingtoneReceiver broadcasts.
   */
  private void setAsSound(final int position, final int ringtoneType) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
          if (item.type.isLiveStream()) {
            String soundType = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_live_stream, soundType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    // Else, media might not be mounted.
    else {
      String soundType = getRingtoneTypeName(ringtoneType);
      String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Caches the view after the first successful lookup.
   */
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(timeString);
  }

  /**
   * Makes position current on the list, then plays it through the service if the adapter has an
   * item there. The whole list is handed to the service and the play intent carries TRACK_INDEX.
   * Without a bound service the bind is repeated and onServiceConnected refreshes the UI;
   * otherwise updatePlaybackUi runs now. With no audioService nothing plays, but the list's
   * current index has still moved.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Verify there is a track at that position.
    AudioListAdapter dataAdapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = (dataAdapter != null) ? dataAdapter.getItem(position) : null;
    if (item != null) {
      // Send the play intent to the audio service.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent =
                new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
        startService(intent);
        // Let the title view be looked up again.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, so a title set before layout is still
   * saved and restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException. The
   * callers in this class pass only those three types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * Gives radio_event.
   */
  private static String getAnalyticsEventName() {
    return ("Radio".toLowerCase() + "_event");
  }

  /**
   * Rebuilds the list from the resource arrays inside the playlist manager service rather than in
   * the activity. The expander's playlist travels through the manager's static slot and the
   * resource ids through extras; the manager is asked to save after expanding and answers with
   * PLAYLIST_EXPANDED or an ERROR broadcast, and both of those with ERROR_EXPANDING status stop
   * the progress indicator started here.
   */
  private void expandPlaylist() {
    Intent intent =
            new Intent(
                    "com.pridetia.britishradio.Radio93273.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(), Radio93273_PlaylistManager.class);

    Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
    expander.path = "Radio93273/radio_playlist_461289_504518_93273";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    // Repeat starts OFF here regardless of the saved REPEAT_MODE; shuffle comes from
    // getShuffleMode.
    expander.repeatMode = RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // Use a static variable to transfer playlist items.
    Radio93273_PlaylistManager.setCurrentPlaylist(expander.build());
    // Pass parallel arrays of resource ids so that the URLs can be read in the
    // service.
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93273_track_files);
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93273_track_titles);
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93273_track_descriptions);
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93273_track_types);
    // Give service a file to save to.
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93273_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  /**
   * Points the adapter at the current list, creating the adapter on the first call, and scrolls to
   * the listIndex saved by savePlaybackState. The autoplay block mirrors onServiceConnected: it
   * acts only once both a playlist and a service exist, so whichever of the two paths reaches that
   * state first consumes the request.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93273));
    } else {
      AudioListAdapter dataAdapter = (AudioListAdapter) recyclerView.getAdapter();
      if (dataAdapter != null) dataAdapter.setPlaylist(playlist);
    }

    // Scroll to last known place so that user doesn't lose his place in
    // the list.
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int topRef = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(topRef);
    }

    if ((playlist != null) && (audioService != null)) {
      // An explicit track clears autoPlayTrack and, through the shared line below, autoPlayPending
      // too, so track 0 is not played afterwards.
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) return;
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file, unlike the activity's own getPreferences file that holds listIndex
   * and currentTrack, keeps the shuffle and repeat modes.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
      // constant.
      mode = ShuffleMode.valueOf(savedMode);
    }

    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can scroll
   * back; with a playlist it also saves the playback state name and the current index.
   */
  private void savePlaybackState() {
    // Save where in the list we are and the current track.
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) firstVisible = 0;

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Where in the list we are.
          editor.putInt("listIndex", firstVisible);
          // Current track.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service's list is the same list as the activity's, whatever the service's state,
   * so paused and stopped count too; false without a service or a playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean sameList = false;

    if (audioService != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist != null) {
        sameList = playlist.isSameAs(servicePlaylist);
      }
    }

    return sameList;
  }

  /**
   * Below API level M no runtime check is made and true is returned; from M on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean haveWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      haveWriteSettings = Settings.System.canWrite(this);
    }

    return haveWriteSettings;
  }

  /**
   * Used to drop the ringtone menu entry and to refuse ringtones on devices whose phone type is
   * PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

    // Assume a phone when the service is unavailable.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * If the menu is not built yet, the request is kept in startProgressWhenReady and
   * onCreateOptionsMenu expands the item later.
   */
  private void updateRefreshItem() {
    // Show progress indicator.
    boolean tryLater = false;
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    else tryLater = true;
    startProgressWhenReady = tryLater;
  }

  /**
   * Collapses the indicator and cancels any deferred request, so a menu built later does not show
   * progress.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the controls only when the service is on this playlist. The title is filled only
   * while trackTitleView is null, and the time shows the service position or 0:00. While playing,
   * the progress loop is removed and reposted so repeated calls keep a single 1000 ms loop.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      boolean sameList = isPlayingCurrentPlaylist();

      if (sameList) {
        // Current track.
        if (audioService.hasCurrentTrack()) {
          if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

          // Current progress.
          int currentTime = audioService.getPosition();
          if (currentTime != -1) setCurrentTimeText(TimeFormatter.format(currentTime));
          else setCurrentTimeText("0:00");

          if (audioService.isPlaying() && (currentTimeView != null)) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        } else setCurrentTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Hands the current list to the manager through its static slot and asks it to write the JSON
   * file; the answer arrives as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent intent =
            new Intent(
                    "com.pridetia.britishradio.Radio93273.PlaylistManager.action.SAVE", null, this,
                    Radio93273_PlaylistManager.class);

    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93273_playlist.json");
    // Use static variable to save playlist.
    Radio93273_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored; any other index goes straight to playTrack, which checks that
   * the adapter has that row.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    // Play selected track from service.
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the action and the item id the row position, which onContextItemSelected
   * reads back. A row whose item is null still gets the sound and share entries but no track info
   * entry.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      // Get track title for current track.
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);

        // Track info.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone.
      if (ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      // Notification sound.
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      // Alarm sound.
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      // Share.
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return (getString(R.string.Radio93273_activity_title));
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ("Radio");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return (parentChecker.isReachable(this, "material"));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the write settings page opened by
   * requestWriteSettingsPermission. If granted, the pending sound request continues through the
   * storage permission step; otherwise it is dropped. The base class sees every result too.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Continue with original write request.
          if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
            requestStorageAndSetAudio(
                    permissionRequestCode, pendingTrackIndex);
          }
        }
        // Else, drop the pending request.
        else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches by view id. Play, pause and stop act only with a service; play hands over the
   * playlist and plays its current index, or 0 without a playlist. Prev and next move the service
   * when it is on this list; otherwise only the list's own current index moves and the rows
   * redraw, with no playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int index = v.getId();

      if (index == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // Play track.
          Intent intent =
                  new Intent(
                          audioService.getPlayAction(),
                          null, this,
                          audioService.getClass());
          int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

          intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playIndex);
          intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (index == R.id.pause) {
        if (audioService != null) {
          Intent intent =
                  new Intent(
                          audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (index == R.id.stop) {
        if (audioService != null) {
          Intent intent =
                  new Intent(
                          audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (index == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
                  new Intent(
                          audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        // Else, go to previous track in list.
        else if (playlist != null) {
          playlist.previous();
          // Update indicator with new current track.
          RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
          if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
        }
        // Nothing is loaded, so display error.
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (index == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
                  new Intent(
                          audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        // Else, go to next track in list.
        else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          // Update indicator with new current track.
          RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
          if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
        }
        // Nothing is loaded, so display error.
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (index == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = getShuffleMode();

        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
        // between the two.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (index == R.id.indicator_repeat) {
        // The repeat mode starts from the playlist's current one, so each tap moves to the next.
        RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            {
              final int msgId = R.string.repeating_current_song;
              setRepeatMode(RepeatMode.ONE_TRACK,
                      getString(msgId));
            }
            break;
          case ONE_TRACK:
            {
              final int msgId = R.string.repeating_all_songs;
              setRepeatMode(RepeatMode.ALL_TRACKS,
                      getString(msgId));
            }
            break;
          case ALL_TRACKS:
            {
              final int msgId = R.string.repeat_is_off;
              setRepeatMode(RepeatMode.OFF, getString(msgId));
            }
            break;
          default:
        }
      }
    }
  }

  /**
   * The item id is the row position and the group id the action. Groups 1 to 4 and 6 match the
   * entries made in onCreateContextMenu; groups 11 to 19 act on caching and playback of that row.
   * Each handled group returns true even when its checks stop it from doing anything; other groups
   * go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    boolean handled = false;

    if (position != -1) {
      Intent intent = null;
      int groupId = item.getGroupId();

      switch (groupId) {
        // Track info.
        case 6:
          if (playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
              selected.type.isLiveStream();
              // Dialog 3 is the progress dialog; onPrepareDialog reads pendingItem to start the
              // fetch.
              pendingItem = selected;
              showDialog(3);
            }
          }
          handled = true;
          break;
        // Set as ringtone.
        case 1:
          if (ringtoneEnabled) {
            // Writing a system sound needs the write settings permission first, then the storage
            // permission inside requestStorageAndSetAudio.
            if (canWriteSettings()) {
              requestStorageAndSetAudio(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          handled = true;
          break;
        // Set as notification sound.
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetAudio(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          handled = true;
          break;
        // Set as alarm sound.
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetAudio(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          handled = true;
          break;
        // Share.
        case 4:
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem selected = playlist.getItem(position);

              if (selected != null) {
                String msg = formatNowPlaying(selected);
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;
        // Add list track to cache. If it finishes downloading, start playing it.
        case 11:
          AudioItem track = null;
          if (playlist != null) {
            track = playlist.getItem(position);
          }

          boolean playableTrack = ((track != null) && track.isDownloadable() && !track.type.isLiveStream());
          if (playableTrack) {
            // Fresh request codes keep this PendingIntent and the load one apart from earlier
            // ones, since PendingIntent.getService with the same code and an equal intent returns
            // the existing one.
            int autoPlayNotificationId = RequestCodes.next();
            Playlist selectedPlaylist = playlist;
            // Intent to play originally selected track.
            String trackTitle = track.title;
            intent =
                    new Intent(
                            "com.pridetia.britishradio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            if (selectedPlaylist != null) {
              intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", selectedPlaylist.id);
            }
            intent.putExtra(
                    "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93273_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && !trackTitle.isEmpty()) {
              intent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
            }
            // Intent to load saved playlist if the activity needs to be recreated.
            Intent serviceIntent =
                    Radio93273_PlaylistManager.createLoadIntent(
                            this,
                            "Radio93273_playlist.json");
            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));

            // Intent to cause selected track to be played after it's finished downloading.
            PendingIntent autoplayIntent =
                    PendingIntent.getService(this, autoPlayNotificationId, intent, 0);
            if (autoplayIntent != null) {
              // Use the bound cache service if available, else start it.
              if (audioCacheService != null)
                audioCacheService.startDownload(
                        track.uri, false, true, autoplayIntent);
              else {
                // Without a bound cache service it is started with the same uri and autoplay
                // intent as extras.
                intent =
                        new Intent(
                                "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG)
                      .show();
            }
          }
          handled = true;
          break;
        // Add list track to cache. Do not play it when done downloading.
        case 12:
          track = null;
          if (playlist != null) {
            track = playlist.getItem(position);
          }
          playableTrack = ((track != null) && track.isDownloadable() && !track.type.isLiveStream());
          if (playableTrack) {
            // Same split as group 11: a direct call when bound, else a DOWNLOAD intent with
            // AUTOPLAY false.
            if (audioCacheService != null) audioCacheService.downloadFile(track.uri);
            else {
              intent =
                      new Intent(
                              "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
              intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          handled = true;
          break;
        case 13:
          track = null;
          // Cancelling needs the bound cache service; with none, nothing happens.
          if ((playlist != null) && (audioCacheService != null)) {
            track = playlist.getItem(position);
            if (track != null) audioCacheService.cancelDownload(track.uri);
          }
          handled = true;
          break;
        case 14:
        case 15:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;
        case 16:
          // Pause only applies when the row is the current track of the list the service is on.
          boolean samePlaylist = (audioService != null) && (playlist != null) && playlist.isSameAs(
                  audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (samePlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Pause track.
            intent =
                    new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        case 17:
          samePlaylist = (audioService != null) && (playlist != null) && playlist
                  .isSameAs(audioService.getPlaylist()) && playlist
                  .isCurrentIndex(position);
          if (samePlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Stop everything.
            intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        case 18:
          // Stop and reset the track's progress.
          if ((audioService != null) && (playlist != null)) {
            boolean updateUi = false;
            // For the current track playback stops and its progress resets; for another row only
            // the stored progress resets, and only when the cache service is bound.
            samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist
                    .isCurrentIndex(position);
            if (samePlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // Stop track.
              audioService.stopPlayback();
              // Reset to beginning.
              if (audioCacheService != null) audioCacheService.setItemProgress(
                      playlist.getUrl(position), 0);
              updateUi = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUrl(position), 0);
              updateUi = true;
            }

            if (updateUi) {
              RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
              if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
            }
          }
          handled = true;
          break;
        // Delete specific track from cache.
        case 19:
          track = null;
          if (playlist != null) track = playlist.getItem(position);
          if (track != null) {
            // Deletes through the bound service, or with a DELETE intent to the cache service when
            // unbound.
            if (audioCacheService != null) audioCacheService.deleteCachedFile(track.uri);
            else {
              intent =
                      new Intent(
                              "com.pridetia.britishradio.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
          handled = true;
          break;
        default:
          handled = super.onContextItemSelected(item);
      }
    } else handled = super.onContextItemSelected(item);

    return handled;
  }

  /**
   * Sets up the views, restores dialog and menu state, reads any autoplay request, and gets a
   * playlist: an expandable list is loaded by the manager and arrives later by broadcast, a plain
   * one is built from resources at once. When the manager is already loading, no new request is
   * made and the pending broadcast supplies the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio93273_activity_title);

    // The controls layout is inflated into the stub; View.NO_ID as the inflated id lets the
    // inflated root keep its own id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      if (inflated == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // Set layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) defaultColor = ThemeColors.getAccentColor(this);

    // Recreate old activity state.
    boolean trackInfoStarted;
    if (savedInstanceState != null) {
      trackInfoStarted = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoStarted;
      // LastBad7Html is the key written by onSaveInstanceState; both sides must use the same
      // string.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still pending at save time counts as a started info dialog, which picks the zero
      // load age below.
      if (pendingItem != null) trackInfoStarted = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoStarted = false;
    }

    // Check for autoplay request.
    Intent requestIntent = getIntent();
    boolean fromNotification;
    if (requestIntent != null) {
      // The same intent comes back on recreation, so the extra is read only on a fresh create;
      // otherwise a rotation would replay it.
      autoPlayTrack = savedInstanceState == null ? requestIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = requestIntent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Autoplay of track 0 is wanted only on a fresh launch that did not come from a notification.
    autoPlayPending = (savedInstanceState == null) && !fromNotification;

    if (!Radio93273_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
              this,
              R.array.Radio93273_track_types,
              R.array.Radio93273_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is one day; 0 is passed instead while the track info dialog is open or being
        // fetched.
        loadPlaylist(
                (!showingTrackInfo && !trackInfoStarted) ? 86400000L : 0L);
      } else {
        // Build playlist from resources.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio93273/radio_playlist_461289_504518_93273";
        Playlist.PlaylistExpander resourceExpander =
                expander.withResources(
                        this,
                        R.array.Radio93273_track_files,
                        R.array.Radio93273_track_titles,
                        R.array.Radio93273_track_descriptions,
                        R.array.Radio93273_track_types);
        resourceExpander.expandMode = ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        // Refresh the UI with the new playlist.
        refreshList();
      }
    } else {
      // If expandability was not found via saved state, check the resources.
      if (savedInstanceState == null) {
        // Both flags get the same value from the resource check.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio93273_track_types,
                R.array.Radio93273_track_files);
      }
      // An expansion already running shows the progress indicator, deferred until the menu exists
      // if needed.
      if (Radio93273_PlaylistManager.isExpanding(this)) updateRefreshItem();
    }

    // Have hardware volume button control music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();
    // -1 makes applyThemeColor take colors from the theme; onToolbarSwatchReady may later pass a
    // real text color.
    applyThemeColor(-1);
  }

  /**
   * Managed dialogs: the activity creates each once, calls onPrepareDialog before every display,
   * and removeDialog discards the instance so the next showDialog builds it again. Dialog 2 shows
   * track info through trackInfoView, and dialog 3 is the progress shown while that info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Track info dialog.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          }
                        })
                .create();
      // Progress dialog while track info loads.
      case 3:
        {
          ProgressDialog progress = new ProgressDialog(this);

          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          progress.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                      // Cancelling the progress dialog cancels the running fetch, clears its
                      // pending fields and discards the dialog.
                      if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                      }
                    }
                  });
          return progress;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is pinned to the action bar when enabled, else removed. The refresh item is kept only
   * when needRefreshAction is set, and a progress request made earlier is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      // Set up refresh action.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) updateRefreshItem();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  /**
   * A delayed ad load also reloads the content ad into the same layout used in onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Cancels any info fetch before the activity goes away and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    // Make sure background task doesn't try to update UI.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Share prefers the service's now playing text whenever it has a current track, even one from
   * another list; a no_track text is skipped and a remote track's uri is appended. Without it the
   * list's current item is formatted, and an empty result falls back to the accent color's name.
   * The shuffle items leave handled false, so the base class also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:
        {
          String msg = "";

          if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null) {
              if ((title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, title);
              }
            }
            AudioItem track = audioService.getCurrentItem();
            if (track != null && track.isRemote()) {
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += track.uri;
            }
          } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Otherwise describe the current track.
            AudioItem selected = playlist.getCurrentItem();

            msg = formatNowPlaying(selected);
          }
          if (msg.length() == 0) {
            msg = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
          startActivity(shareIntent);

          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
                  new Intent(
                          audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.refresh:
        {
          // Save user's place before expanding new playlist.
          savePlaybackState();
          // When the expanded list arrives, refreshList scrolls back to the row saved just before.
          expandPlaylist();
          getAnalyticsEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;
        }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
    }

    if (!handled) handled = super.onOptionsItemSelected(item);

    return handled;
  }

  /**
   * Saves list position and current track on every pause, so refreshList can restore the scroll.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * For dialog 2 each optional section's heading, line and text are shown together when its field
   * is non-empty and hidden together otherwise, and the title falls back to track_has_no_title.
   * For dialog 3 the fetch is chosen by item kind: live streams read stream metadata, assets are
   * read from the packaged assets, and other items are read by uri.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (!showingTrackInfo) return;

        if (trackInfoView == null) return;

        // Show track information.
        TextView trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (trackInfoLabel != null) {
          String label = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
          trackInfoLabel.setText(label);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (trackInfoLabel != null) {
            trackInfoLabel.setText(trackInfoArtist);
            trackInfoLabel.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
        }
        View trackHeading = trackInfoView.findViewById(R.id.album_heading);
        View trackLine = trackInfoView.findViewById(R.id.album_line);
        trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
          if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
          if (trackInfoLabel != null) {
            trackInfoLabel.setText(trackInfoAlbum);
            trackInfoLabel.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackHeading != null) trackHeading.setVisibility(View.GONE);
          if (trackLine != null) trackLine.setVisibility(View.GONE);
          if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (trackInfoLabel != null) {
            trackInfoLabel.setText(trackInfoYear);
            trackInfoLabel.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
        }
        View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) shoutcastHeading
                  .setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (trackInfoLabel != null) {
            trackInfoLabel.setText(trackInfoShoutcast);
            trackInfoLabel.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView
                .findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        trackInfoLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (trackInfoLabel != null) {
            trackInfoLabel.setText(trackInfoDescription);
            trackInfoLabel.setVisibility(View.VISIBLE);
            // Scroll to the same place the user left it.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.
                    scrollview);
            // Posted so the scroll happens after the new text is laid out; scrolling earlier could
            // be clamped to the old content height.
            if (scrollView != null) scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
        }

        break;
      case 3:
        {
          final AudioItem selected = pendingItem;
          if (selected != null) {
            if (selected.type.isLiveStream()) {
              // Skip streams whose info page already failed.
              if (isNewHtml(selected.uri)) {
                pendingItem = selected;
                TrackResultListener listener = new TrackResultListener(this, selected);
                StreamMetadataTask reader = new StreamMetadataTask(listener);
                // Remember task so that it can be cancelled.
                pendingTask = reader;
                reader.execute(new String[] {selected.uri});
                return;
              }
              showTrackInfo(selected, ShoutcastInfo.empty());
              return;
            }
            pendingItem = selected;
            StreamInfoCallback callback = new StreamInfoCallback(this, selected);
            if (selected.isAsset()) {
              AssetInfoTask reader = new AssetInfoTask(callback);
              pendingTask = reader;
              try {
                // Assumes description is in the same folder as the playlist.
                String file = selected.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                String filePath = file;
                // Example: folder radio and uri a.mp3 give radio/a.mp3; a null or empty folder
                // uses the uri as is.
                if ((folder != null) && !"".equals(folder)) filePath = folder + "/" + file;

                // openFd throws IOException for an asset it cannot open, and the catch then shows
                // the item's own info.
                AssetFileDescriptor assetFile = getAssets().openFd(filePath);
                reader.execute(new AssetFileDescriptor[] {assetFile});
                return;
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                // Display error asynchronously.
                if (handler != null) {
                  handler.post(new AssetFailureRunnable(this, selected));
                }
                return;
              }
            }
            StreamInfoTask reader = new StreamInfoTask(callback);
            pendingTask = reader;
            reader.execute(new String[] {selected.uri});
            return;
          }
          if (handler != null) {
            // With no pending item, the posted runnable closes dialog 3 after this method returns
            // and shows a toast.
            handler.post(new MissingTrackInfoRunnable(this));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the ringtone types used as request codes. A denied or empty result does
   * nothing, and the pending pair is cleared after every result, including codes passed to the
   * base class.
   */
  @Override
  public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Set ringtone.
      case 1:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
      // Set notification sound.
      case 2:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
      // Set alarm sound.
      case 3:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }

          break;
        }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists, reads the manager's last status: EXPANDED expands again from resources,
   * SAVED reloads the file with a one-day age limit, and any other status leaves the list alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio93273_PlaylistManager.readStatus(
              this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;

    return (super.onRetainCustomNonConfigurationInstance());
  }

  /**
   * The dialog's scroll position is read only while dialog 2 shows; otherwise TrackInfoScrollY is
   * not written and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with the START action unless a bind is already done or in progress, and
   * binds the cache service on every start; both are unbound in onStop. The three local receivers
   * are registered only when not already present. updatePlaybackUi runs now with any service
   * reference kept from before, and again once the connection arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlayerType(this);

    // Connect to the audio service.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent =
              new Intent(
                      "com.pridetia.britishradio.audio.action.START",
                      null, this, AudioService.class);

      intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Playback state changed.
    if (audioReceiver == null) {
      IntentFilter filter =
              new IntentFilter(
                      "com.pridetia.britishradio.broadcast.STATE_CHANGED");

      filter.addAction(
              "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver =
              new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Ringtone set status.
    if (ringtoneReceiver == null) {
      IntentFilter filter =
              new IntentFilter(
                      "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist updates.
    if (playlistReceiver == null) {
      IntentFilter filter =
              new IntentFilter(
                      "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
   * cache task, unbinds both services, unregisters the receivers, stops the progress loop and
   * blink, and drops cached views so their lookups run again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio93273_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the music playback service.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheServiceConnection);
    cacheServiceBound = false;

    // Clean up receivers.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Stop the progress updates and the paused blink; onServiceConnected starts them again once
    // onStart binds.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    trackTitleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  /**
   * A bgColor of -1 leaves the controls' background as is; the text color, -1 included, goes to
   * applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      // Cache color for later retrieval.
      toolbarColor = bgColor;

      LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
      if (control != null) control.setBackgroundColor(toolbarColor);
    }

    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the audio_main layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  /**
   * Applies manager results. A loaded or expanded list replaces the activity's list, with repeat
   * reset to OFF and shuffle from getShuffleMode, is synced into the service and shown.
   * PLAYLIST_NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Playlist is loaded.
      if ("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because it compares against the old list: true
        // when the service has no list or the same one.
        boolean playingCurrent = (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();

        // Get updated playlist.
        Playlist loaded = Radio93273_PlaylistManager.getCurrentPlaylist();

        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Sync service playlist and state to activity playlist.
          syncServicePlaylist(playlist);

          refreshList();

          // The loaded list is written back to the file; the expanded branch does not do this,
          // since expandPlaylist already asked the manager to save after expanding.
          savePlaylist();

          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              PlaybackState state = audioService.getPlaybackState();
              if (state == PlaybackState.Paused) {
                // A service paused on this list makes the time text blink, as in
                // onServiceConnected.
                if (progressBlinker != null) progressBlinker.start();
              }
            }
          }
        }
      }

      // Playlist is not saved.
      else if ("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand it again.
        expandPlaylist();
      }

      // Playlist is expanded.
      else if ("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingCurrent = (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist expanded = Radio93273_PlaylistManager.getCurrentPlaylist();

        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Sync service playlist and state to activity playlist.
          syncServicePlaylist(playlist);

          refreshList();

          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshItem();
      }

      // Playlist is saved.
      else if ("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}

      // Playlist manager has error.
      else if ("com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant. Only an expansion error stops the progress indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the controls from AudioService broadcasts, dropping every one while the service is on
   * a different list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore broadcasts while the service plays another playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      else if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
        // Update playback state indicator.
        String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
        intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold a PlaybackState constant name; valueOf throws otherwise, and
        // for null.
        PlaybackState playbackState = PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows the pause button and resets progress to zero before any position
          // arrives.
          case Preparing:
            // Show the track title asap.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Show buttons.
            updatePlayPauseButtons(true);

            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Be sure to reset progress bar.
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;
          case Playing:
            // Show buttons.
            updatePlaybackUi();
            updatePlayPauseButtons(true);

            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) progressBlinker.start();
            break;
          case Stopped:
            // The seek bar is looked up here, so later position updates also move it.
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            String testTitle = statusText;
            // The title is blanked on stop unless it already reads no_track.
            if ((testTitle != null) && !testTitle
                    .equals(getString(R.string.no_track))) setTrackTitle("");
            break;
          default:
        }
        // Rows redraw after every state change so the playing indicator follows it.
        RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
        if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
      } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0.
          int progress = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
        // Just update text.
        else {
          int progress = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
        // Example: empty text shows no_track; a non-empty text arriving after playback stopped
        // becomes empty unless the title already reads no_track.
        if ((text == null) || (text.length() == 0)) text = getString(R.string.no_track);
        // Clear the text once playback has stopped.
        else {
          String testTitle = statusText;
          if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)
                  && (testTitle != null) && !testTitle
                  .equals(getString(R.string.no_track))) text = "";
        }
        setTrackTitle(text);
      } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
        if (msg != null) {
          // The service's error message replaces the title line; a null message leaves it
          // unchanged.
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Reconciles the cache entries of every list item with the files on disk and, when the audio
   * service is available, with the player. Changes go through audioCacheService in the background;
   * onPostExecute redraws the rows only when something changed and the task was not cancelled.
   */
  final class CacheStateTask extends AsyncTask {
    Radio93273 activity;

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object processItemResult) {
      Boolean changed = (Boolean)processItemResult;
      if (!isCancelled()) if (changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter dataAdapter = activity.recyclerView.getAdapter();
          if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean autoCacheOn = CacheSettings.isCacheEnabled();
        boolean playQueuedOn = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Determine if the current player is in this activity's playlist.
          boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentAudio = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            // Checked per item so the cancel in onStop ends the pass early.
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              boolean restarted;
              restarted = false;
              String url = item.uri;
              boolean matchesCurrent = item.isSameAs(currentAudio);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem status = activity.audioCacheService.getItem(url);
                // Verify a pinned or downloaded item still has its file.
                if (status.cached) {
                  // Kept only with auto caching on and a non-empty path whose file exists;
                  // otherwise the cached flag is cleared.
                  boolean canBeKept = autoCacheOn && (
                          activity.audioCacheService != null) && (status.filePath != null) && (status.filePath.length() > 0) && new File(
                          activity.audioCacheService.getFilePath(url)).exists();
                  if (!canBeKept) {
                    activity.audioCacheService.setItemFlag(url, false);
                    restarted = true;
                  }
                } else if (status.state == CacheState.DOWNLOADED) {
                  boolean canBeKept = autoCacheOn && (
                          activity.audioCacheService != null) && (status.filePath != null) && (status.filePath.length() > 0) && new File(
                          activity.audioCacheService.getFilePath(url)).exists();
                  // A downloaded item with its file gets the cached flag, otherwise its state goes
                  // back to NONE; either way the row counts as changed.
                  if (canBeKept) activity.audioCacheService.setItemFlag(url, true);
                  else activity.audioCacheService.setItemStatus(url,
                          CacheState.NONE);
                  restarted = true;
                }

                CacheState state = status.state;

                // Start any queued tracks.
                if (playQueuedOn && (state == CacheState.QUEUED)) {
                  boolean canBeQueued = item.isDownloadable() && !item
                          .type.isLiveStream();
                  if (canBeQueued) activity.audioCacheService.downloadFile(item.uri);
                }
                // Else, stop stale playing tracks.
                else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                  // A row marked playing or streaming that is not the player's current item on
                  // this list is set to STOPPED.
                  if (!playingCurrent || !matchesCurrent) {
                    activity.audioCacheService.setItemStatus(url,
                            CacheState.STOPPED);
                    restarted = true;
                  }
                }
              }

              // If item was changed, update UI.
              changed = (changed || restarted);

              // Update the current track with the player's state.
              if (playingCurrent && matchesCurrent) {
                CacheState state;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheState.STREAMING;
                  } else {
                    state = CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheState.PAUSED;
                } else continue;
                activity.audioCacheService.setItemStatus(url, state);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the file checks run; playing states are left alone.
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              boolean restarted;
              restarted = false;
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem status = activity.audioCacheService.getItem(url);
                // Verify a pinned or downloaded item still has its file.
                if (status.cached) {
                  boolean canBeKept = autoCacheOn && (
                          activity.audioCacheService != null) && (status.filePath != null) && (status.filePath.length() > 0) && new File(
                          activity.audioCacheService.getFilePath(url)).exists();
                  if (canBeKept) {}
                  else {
                    activity.audioCacheService.setItemFlag(url, false);
                    restarted = true;
                  }
                } else {
                  CacheState state = status.state;
                  if (state == CacheState.DOWNLOADED) {
                    boolean canBeKept = autoCacheOn && (
                            activity.audioCacheService != null) && (status.filePath != null) && (status.filePath.length() > 0) && new File(
                            activity.audioCacheService.getFilePath(url)).exists();
                    if (canBeKept) activity.audioCacheService.setItemFlag(url, true);
                    else activity.audioCacheService.setItemStatus(url,
                            CacheState.NONE);
                    restarted = true;
                  }
                }
              }

              // If item was changed, update UI.
              changed = (changed || restarted);
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed for the raw AsyncTask signature; onPostExecute casts it back.
      return new Boolean(changed);
    }
  }

  /** Hands a stream's status page values to the screen. */
  static final class TrackResultListener implements StreamMetadataTask.Listener {
    private final Radio93273 radio;
    private final AudioItem item;

    TrackResultListener(Radio93273 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
      // A non-null badHtml is stored so isNewHtml skips this stream next time; showTrackInfo then
      // posts its UI work through the handler.
      if (badHtml != null) radio.lastBadHtml = badHtml;
      radio.showTrackInfo(item, info);
    }
  }

  /** Fills the track info fields from the tags read, or blanks them, and swaps dialog 3 for dialog 2. */
  static final class StreamInfoCallback implements TrackInfoTask.Listener {
    private final Radio93273 radio;
    private final AudioItem item;

    StreamInfoCallback(Radio93273 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(AudioItem trackInfo) {
      // Unlike showTrackInfo this touches the dialogs directly, without a handler post.
      radio.removeDialog(3);
      radio.pendingTask = null;
      radio.pendingItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
      radio.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
      radio.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
      // Cleared so onPrepareDialog hides the stream status section for these items.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }
  }

  /** Shows the item's own title and description when its asset cannot be opened. */
  static final class AssetFailureRunnable implements Runnable {
    private final Radio93273 radio;
    private final AudioItem item;

    AssetFailureRunnable(Radio93273 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public void run() {
      // Reuses showTrackInfo with the empty info, which also removes dialog 3 and clears the
      // pending fields.
      radio.showTrackInfo(item, ShoutcastInfo.empty());
    }
  }

  /** Closes dialog 3 and says that no track info could be had. */
  static final class MissingTrackInfoRunnable implements Runnable {
    private final Radio93273 radio;

    MissingTrackInfoRunnable(Radio93273 radio) {
      this.radio = radio;
    }

    @Override
    public void run() {
      radio.removeDialog(3);
      // The empty string fills the message's format argument.
      Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
    }
  }
}
