/*
 * Presents a station list as a playlist and drives playback through a bound AudioService, with a
 * bound AudioCacheService for downloads and cached files. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist when needed, unbinds
 * the services and unregisters the receivers. The playlist is built directly from resource arrays,
 * or, when those arrays mark it expandable, loaded or expanded by the Radio93414_PlaylistManager
 * service and handed back through PlaylistManagerReceiver. When the player connection or a
 * playlist broadcast arrives, the activity reconciles its playlist with the service's, runs any
 * pending auto-play once, and refreshes the title, elapsed time and play/pause buttons. Context
 * menu actions cover sharing, ringtone setting behind a two-step permission chain, cache
 * downloads, and a track info dialog filled by background tasks.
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
import android.support.v7.app.AlertDialog;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu callback of AudioListAdapter; refreshPlaylistAdapter passes this activity in all
 * three roles when it creates the adapter.
 */
public class Radio93414 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener,
             AudioListAdapter.ContextMenuListener {

  private static boolean isFirstRun = true;
  /**
   * One checker shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to either
   * continue or drop the pending ringtone request.
   */
  private static final int REQUEST_CODE_CHECK_SETTINGS = 50;
  /**
   * These three codes serve twice: as permission request codes passed to
   * ActivityCompat.requestPermissions, and as selectors that requestStoragePermission and
   * onRequestPermissionsResult map to the RingtoneManager ringtone, notification and alarm types.
   */
  private static final int RINGTONE_REQUEST_CODE = 1;
  private static final int NOTIFICATION_REQUEST_CODE = 2;
  private static final int ALARM_REQUEST_CODE = 3;

  /**
   * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
   * GETTING_TRACK_INFO_DIALOG is removed rather than dismissed, so each request builds a fresh
   * progress dialog and onPrepareDialog starts a new fetch.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Set by onToolbarSwatchReady only when the swatch supplies a primary colour other than -1, and
   * then painted behind the music controls.
   */
  private int toolbarColor;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled and cleared in onStop; the loops in CacheSyncTask check isCancelled before each
   * item, so cancellation ends the pass at the next item.
   */
  private CacheSyncTask cacheTask;

  /**
   * Null before onCreateOptionsMenu runs or when the refresh action was removed;
   * startRefreshProgress then records the request in startProgressWhenReady instead of expanding
   * the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
   * onSaveInstanceState for the description's scroll offset.
   */
  private View trackInfoView;
  /**
   * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
   * clears it; it is saved across recreation so onPrepareDialog knows to refill the rebuilt
   * dialog.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Text shown in the info dialog's sections; each empty or null value hides its heading, divider
   * and text in onPrepareDialog, and all of them are saved in onSaveInstanceState and restored in
   * onCreate.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info was requested from the context menu. onPrepareDialog consumes it to start a
   * fetch, and it is cleared once the result is shown, an asset fails to open, or the progress
   * dialog is cancelled. It is parcelled across recreation so the fetch can start again.
   */
  AudioItem pendingInfoItem;
  /**
   * The running info fetch, kept so that a cancel of the progress dialog or onDestroy can stop it.
   */
  TrackInfoTask infoTask;
  /**
   * Joined text of the last response that could not be parsed, written by the metadata listener
   * and saved across recreation; declared volatile so a write from another thread is seen by later
   * reads.
   */
  volatile String lastBadHtml;

  /**
   * Set when a refresh spinner is requested before the refresh menu item exists;
   * onCreateOptionsMenu replays the request and stopRefreshProgress clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resource arrays mark the playlist expandable; it decides whether onCreate
   * goes through the playlist manager and whether onRestart and onStop talk to it again.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Set on a fresh launch that did not come from a notification. The first of the player
   * connection callback and refreshPlaylistAdapter to see both a playlist and a service consumes
   * it, playing track 0 if the auto-play rule allows.
   */
  private boolean autoPlayPending;

  /**
   * Set in onCreate; several methods call getAdapter on recyclerView directly, so they must run
   * after onCreate.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop; the null checks in onStart keep a receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * -1 until onCreate stores ThemeColors.getAccentColor; the share actions pass it to
   * ThemeColors.getColorName to build fallback text when no track text exists.
   */
  int stationIndex = -1;

  /**
   * Controls are looked up lazily with findViewById and cached; seekBar and trackTitleView are
   * nulled in onStop so they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Last text given to setTrackTitle, kept even when no title view exists; it is saved across
   * recreation and compared with the no_track string by the Stopped and now-playing handlers.
   */
  private String statusText;

  /**
   * Single Toast reused by showToast: each call sets new text on it and shows it, so rapid
   * messages replace one another instead of stacking.
   */
  private Toast toast = null;

  /**
   * Pending ringtone request: the request code and the list position it applies to, -1 when there
   * is none. Both are stored before a dialog or system prompt because the answer arrives in a
   * later callback, and each outcome path resets them to -1.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackType = -1;

  /**
   * The list shown by the adapter; when the service already holds the same playlist, the
   * connection callback swaps in the service's instance so both share one object and its current
   * index.
   */
  private Playlist playlist;
  /**
   * Assigned in playerConnection and cleared in onDestroy but not on disconnect, so callers test
   * it for null and often also check isPlayingThisPlaylist.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Dropped together with the cache binding.
   */
  private CacheSession statusTask;
  /**
   * Colours for the play, pause and stop buttons and the title and time text; they keep this
   * starting value until applyToolbarColors derives them from the theme or the toolbar swatch.
   */
  private int themeColor = -536870913;
  private int themeAltColor = -536870913;

  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * serviceBound turns true when the player connection arrives; bindRequested marks a bind in
   * flight so onStart and playTrack do not bind twice. onStop resets both when it unbinds.
   */
  private boolean serviceBound = false;
  /**
   * Tracks the cache connection, which onStart binds and onStop unbinds on every cycle.
   */
  private boolean cacheBound = false;
  private boolean bindRequested = false;

  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected;
   * the ringtone entry also requires isPhoneDevice.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar.
   */
  private boolean shareMenuVisible = true;

  /**
   * Flipped on every blink tick; false makes the next tick hide the elapsed time.
   */
  private boolean titleBlinkState = false;

  /**
   * Created with the activity on the main thread, so posted runnables run there; showTrackInfo and
   * the fetch error paths use it to touch dialogs and toasts.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation; -1
   * means none. It is consumed together with autoPlayPending.
   */
  private int autoPlayTrack = -1;

  /**
   * Adopts the bound AudioService, refreshes the controls, reconciles the two playlists and runs a
   * pending auto-play; it runs for each bind made from onStart or playTrack.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      // Coming back to a paused track of this playlist restarts the blinking time display.
      if (audioService != null && isPlayingThisPlaylist())
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          startTitleBlink();

      if (playlist != null && audioService != null) {
        final Playlist sPlaylist = audioService.getPlaylist();

        // A service with no playlist receives this one, with auto-play off so the hand-over itself
        // starts nothing.
        if (sPlaylist == null || sPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(sPlaylist)) {
          // When the service already holds this playlist, the activity takes the service's
          // instance so its current index and playback state show in the list, and the adapter is
          // pointed at it.
          playlist = sPlaylist;

          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

          if (adapter != null)
            adapter.setPlaylist(sPlaylist);
        }

        // Computed after the hand-over above, so it is true in both of those branches and false
        // only when the service holds another, non-empty playlist.
        final boolean foundPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Auto-play rule: start only if the service is stopped, or paused on a different playlist;
        // anything else, such as playing, is left alone. Example: autoPlayTrack 2 with the service
        // paused on this playlist gives foundPlaylist true, nothing plays, and both flags are
        // cleared so the request is not retried.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused()
                                         && !foundPlaylist))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          // Without an explicit track, a fresh launch plays track 0 under the same rule.
          if (audioService.isStopped() || (audioService.isPaused()
                                         && !foundPlaylist))
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Selects the shared cache file as soon as the cache service binds, then calls mergeAndDelete
   * with this activity's own cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name,
                                         final IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio93414_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // statusTask is dropped together with the binding.
      cacheBound = false;
      statusTask = null;
    }
  };

  // Toggles the elapsed time on and off while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    // Runs on each BlinkTimer tick; it does nothing while the time view has not been looked up
    // yet.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE
                                                      : View.INVISIBLE);
        titleBlinkState = !titleBlinkState;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
   * while the service reports playing, so the chain ends by itself once playback stops. A position
   * of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          // Reposting on the one view that exists keeps a single chain; refreshPlaybackUi removes
          // pending runs before starting another, and onStop removes them from both views.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
          final int position = audioService.getPosition();

          if (position != -1)
            setCurrentTimeText(TimeFormatter.format(position));
          else
            setCurrentTimeText("0:00");

          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds share text as the title, then a parenthesised list of the non-empty album, artist and
   * year joined by commas, then the uri for remote items, all wrapped in the listening_to string.
   * Example: title "Evening Show", artist "Host", year "1999" and no album give "Evening Show
   * (Host, 1999)". Without a title the non-empty uri is used alone; a null item leaves the inner
   * text empty.
   */
  private String describeItem(final AudioItem item) {
    String text = "";

    if (item != null) {
      final String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        text = title;

        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum = (album != null)
                                 && (album.length() > 0);
        final boolean hasArtist = (artist != null)
                                  && (artist.length() > 0);
        final boolean hasYear = (year != null)
                                && (year.length() > 0);

        // Parentheses appear only if at least one of album, artist and year is present, and the
        // order is fixed as album, artist, year.
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";

          if (hasAlbum) {
            text += album;

            if (hasArtist)
              text += ", " + artist;

            if (hasYear)
              text += ", " + year;
          }
          else if (hasArtist) {
            text += artist;

            if (hasYear)
              text += ", " + year;
          }
          else if (hasYear)
            text += year;

          text += ")";
        }

        // The uri is appended only for remote items that have a title; the else branch below uses
        // it in place of a missing title.
        if (item.isRemote()) {
          if (text.length() > 0)
            text += " ";

          text += item.uri;
        }
      }
      else {
        final String path = item.uri;

        if ((path != null) && (path.length() > 0))
          text = item.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Storage step of setting a ringtone. The code and position are stored because the user's answer
   * arrives later. Already granted: act at once and clear. Rationale needed: a confirm dialog
   * whose OK asks the system and whose Cancel or dismissal clears the request. Otherwise the
   * system is asked directly and onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermission(final int requestCode, final int trackType) {
    permissionRequestCode = requestCode;
    permissionTrackType = trackType;

    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final DialogInterface.OnClickListener listener
          = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE: {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;

                    break;
                  }

                  case DialogInterface.BUTTON_POSITIVE: {
                    // Asks with the stored code, which equals requestCode unless another request
                    // replaced it while the dialog was open.
                    ActivityCompat.requestPermissions(Radio93414.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequestCode);

                    break;
                  }

                  default: {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;

                    break;
                  }
                }
              }
            };
        final DialogInterface.OnCancelListener oListener
          = new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
              }
            };

        showConfirmDialog(getString(R.string.file_save_permission_request),
          listener, oListener);
      }
      else
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
    }
    else {
      // Granted path: the request code is mapped to a RingtoneManager type; unknown codes do
      // nothing but still clear the pending state.
      switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
          setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_REQUEST_CODE:
          setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_REQUEST_CODE:
          setRingtone(trackType, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      permissionRequestCode = -1;
      permissionTrackType = -1;
    }
  }

  /**
   * Starts the playlist manager service with a LOAD action for this activity's playlist file and
   * the given maximum age in milliseconds; callers pass 86400000 (24 hours) or 0.
   * PlaylistManagerReceiver handles the loaded or not-loaded broadcast that answers it.
   */
  private void loadPlaylist(final long maxSavedAge) {
    final Intent intent = new Intent("com.pridetia.britishradio.Radio93414.PlaylistManager.action.LOAD", null, this,
                            Radio93414_PlaylistManager.class);

    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93414_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge);
    startService(intent);
  }

  /**
   * Final step of the info fetches: clears the fetch state, then on the main thread replaces the
   * progress dialog with the info dialog. Non-empty info adds the current song under the item
   * title, separated by a blank line, plus five status lines; otherwise only the item's own fields
   * are shown.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);

          final String lineSeparator = System.getProperty("line.separator");

          // The empty info object is compared by identity, so only that shared instance counts as
          // no info.
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            // Example: title "Radio One" with song "Track A" becomes "Radio One", an empty line,
            // then "Track A".
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = item.title + lineSeparator
                               + lineSeparator
                               + info.getSongTitle();
            else
              trackInfoTitle = item.title;

            // A status of 0 reads as offline and any other value as online; listeners, peak,
            // maximum and bitrate follow on separate lines.
            trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                 + lineSeparator
                                 + getString(R.string.metadata_current_listeners,
                                     info.currentListeners,
                                     info.uniqueListeners)
                                 + lineSeparator
                                 + getString(R.string.metadata_peak_listeners,
                                     info.peakListeners)
                                 + lineSeparator
                                 + getString(R.string.metadata_max_listeners,
                                     info.maxListeners)
                                 + lineSeparator
                                 + getString(R.string.metadata_bitrate,
                                     info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = item.artist;
          trackInfoAlbum = item.album;
          trackInfoYear = item.year;
          trackInfoDescription = item.description;
          // New info starts scrolled to the top; the flag lets onPrepareDialog fill the dialog and
          // onSaveInstanceState keep it.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(TRACK_INFO_DIALOG);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
   * the same object, persists the name under PLAYLIST_MODE for getPlaylistMode, and toasts a
   * non-empty message.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
                               final String message) {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    final Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist()
                                                      : null;

    if (sPlaylist != null)
      sPlaylist.shuffleMode = shuffleMode;

    final SharedPreferences preferences = getPlayerPreferences();

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes the preference to storage before returning.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Applies the repeat mode through the service's setter and to the activity's playlist, persists
   * the name under REPEAT_MODE, and toasts a non-empty message.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                             final String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    final SharedPreferences preferences = getPlayerPreferences();

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument; a back
   * press goes to the cancel listener instead.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener oListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final AlertDialog dialog = builder.setMessage(message)
                                      .setPositiveButton(android.R.string.ok, listener)
                                      .setNegativeButton(android.R.string.cancel, listener)
                                      .setOnCancelListener(oListener)
                                      .create();

    dialog.show();
  }

  /**
   * Shows pause instead of play only when playback is starting and the service holds this
   * playlist; after each call exactly one of the two buttons is visible when both exist.
   */
  private void updatePlayPauseButtons(final boolean startingPlayback) {
    final boolean showingPause = startingPlayback
                                 && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      if (showingPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      if (showingPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * Static and taking the activity so CacheSyncTask can call it during its background pass. It
   * returns false when the cache service is unbound or the name is empty; otherwise the service
   * maps the url to a file path and that file's existence decides.
   */
  private static boolean isCachedFile(final Radio93414 activity,
                                      final String filename) {
    if (activity.audioCacheService == null)
      return false;

    if ((filename != null) && (filename.length() > 0)) {
      final String filePath = activity.audioCacheService.getFilePath(filename);
      final File file = new File(filePath);

      return file.exists();
    }

    return false;
  }

  /**
   * False for null; otherwise true unless the string equals lastBadHtml. onPrepareDialog uses it
   * to decide whether to fetch stream metadata or show the dialog without it.
   */
  private boolean isDifferentFromLastHtml(final String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Step before the storage permission where writing system settings needs a grant. OK opens the
   * system screen for this app with REQUEST_CODE_CHECK_SETTINGS, and onActivityResult resumes with
   * requestStoragePermission; Cancel or dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode,
                                              final int trackType) {
    permissionRequestCode = requestCode;
    permissionTrackType = trackType;

    final DialogInterface.OnClickListener listener
      = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                permissionRequestCode = -1;
                permissionTrackType = -1;

                break;
              }

              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                startActivityForResult(intent, REQUEST_CODE_CHECK_SETTINGS);

                break;
              }

              default: {
                permissionRequestCode = -1;
                permissionTrackType = -1;

                break;
              }
            }
          }
        };
    final DialogInterface.OnCancelListener oListener
      = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackType = -1;
          }
        };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      listener, oListener);
  }

  // Carries the service's current track over to a reloaded copy of its playlist.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Nothing happens without a connected service and a new playlist.
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist sPlaylist = audioService.getPlaylist();

      if (sPlaylist != null) {
        Playlist.prepare();

        // When the service's list no longer matches the activity's old one but is the same list as
        // the reload, the service's current track is located in the new copy: by the service's
        // index if it still points at the current item, else by item, then by uri. A missing or
        // invalid index leaves the new playlist's index as it is.
        if (!sPlaylist.matches(playlist)) {
          // A service holding some other list is left untouched.
          if (!sPlaylist.isSameAs(newPlaylist))
            return;

          int index = sPlaylist.getCurrentIndex();

          if ((index == -1) || !AudioItem.areSame(sPlaylist.getItem(index),
                                              audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        // Carries the playback state over so the list can show whether the track is playing or
        // paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // The service then switches to the new instance, also when it had no playlist before.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Ignores null or empty messages; the toast is created once with empty text and reused.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * colorPrimary -1 means no swatch: the primary colour comes from the toolbar theme when the
   * attribute resolves, else themeColor keeps its value. The accent comes from the same theme with
   * themeColor as its fallback argument. themeColor then tints play, pause, stop, the title and
   * the elapsed time.
   */
  private void applyToolbarColors(final int colorPrimary) {
    int colorPrimaryDark = colorPrimary;

    if (colorPrimary == -1) {
      final int toolbarTheme = ThemeUtils.resolveAttr(this,
                                 R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        colorPrimaryDark = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this,
                                                        toolbarTheme));
        themeColor = colorPrimaryDark;
      }
    }
    else
      themeColor = colorPrimary;

    themeAltColor = themeColor;

    final int toolbarTheme = ThemeUtils.resolveAttr(this,
                               R.attr.toolbar_theme);

    if (toolbarTheme != 0)
      themeAltColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this,
                                               toolbarTheme), themeColor);

    final ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null)
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    final ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null)
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    final TextView titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setTextColor(themeColor);

    // A local lookup; the cached currentTimeView field is not changed here.
    final TextView currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setTextColor(themeColor);

    final ImageView stopView = (ImageView) findViewById(R.id.stop);

    if (stopView != null)
      stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Validates, then hands the job to SetRingtoneService: external storage must be mounted, a
   * playlist and valid position must exist, live streams are refused, and a ringtone (not a
   * notification or alarm sound) needs isPhoneDevice. Each refusal explains itself in a long
   * toast, and the outcome broadcast reaches SetRingtoneReceiver.
   */
  private void setRingtone(final int position, final int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);

        if (item != null) {
          if (item.type.isLiveStream()) {
            final String typeName = getRingtoneTypeName(ringtoneType);
            final Toast toast
              = Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream, typeName),
                  Toast.LENGTH_LONG);
            toast.show();

            return;
          }

          if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            final Toast toast
              = Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG);
            toast.show();

            return;
          }

          final Intent requestIntent = new Intent(this, SetRingtoneService.class);

          requestIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
          requestIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          requestIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(requestIntent);
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
    }
    else {
      final String typeName = getRingtoneTypeName(ringtoneType);
      final Toast toast
        = Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, typeName),
            Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Looks the view up once and caches it; does nothing if the layout lacks it.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Moves the playlist's index, gives the playlist to the service with auto-play off, and sends a
   * play intent carrying the index. Nothing is sent if the adapter has no item at that position or
   * the service is not connected. If not yet bound, the same intent is used to bind and the
   * connection callback refreshes the controls; otherwise they refresh at once.
   */
  private void playTrack(final int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position)
                                             : null;

    if (item != null)
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes refreshPlaybackUi look it up and reload the
        // now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
          refreshPlaybackUi();
      }
  }

  /**
   * Keeps the text in statusText even when the view is missing, so it survives recreation.
   */
  private void setTrackTitle(final String text) {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Localised name of the three RingtoneManager types, used in refusal messages; any other type
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int ringtoneType) {
    final int resId;

    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * Yields "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers the playlist built from the expander as the manager's current playlist, then starts
   * the manager with an EXPAND action naming the four resource arrays and asking for a save
   * afterwards. The refresh spinner starts here and stops when PlaylistManagerReceiver sees
   * PLAYLIST_EXPANDED or an expanding error.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.pridetia.britishradio.Radio93414.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Radio93414_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Radio93414/radio_playlist_461289_504518_93414";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio93414_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio93414_track_files);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio93414_track_titles);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio93414_track_descriptions);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio93414_track_types);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93414_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use, else hands it the current playlist; scrolls to the row saved
   * by savePlaylistState; then applies the same auto-play rule as the player connection, so
   * whichever of the two runs with both a playlist and a service consumes the pending request.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                   R.layout.audio_list_row_radio93414));
    else {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // getPreferences is private to this activity, so the saved row position belongs to this screen
    // alone.
    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if ((playlist != null) && (audioService != null))
      if (autoPlayTrack >= 0) {
        final Playlist sPlaylist = audioService.getPlaylist();
        final boolean foundPlaylist = playlist.isSameAs(sPlaylist);

        if (audioService.isStopped() || (audioService.isPaused()
                                       && !foundPlaylist))
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        final Playlist sPlaylist = audioService.getPlaylist();
        final boolean foundPlaylist = playlist.isSameAs(sPlaylist);

        if (audioService.isStopped() || (audioService.isPaused()
                                       && !foundPlaylist))
          playTrack(0);

        autoPlayPending = false;
      }
  }

  /**
   * Player-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
             Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;

    // The saved mode comes first, then the playlist's or the service's.
    final SharedPreferences preferences = getPlayerPreferences();
    final String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null)
                                                   : null;

    // Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
    // constant.
    if (savedMode != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

    // Without a saved mode: the activity's playlist, then the service, then SEQUENTIAL.
    if (shuffleMode == null)
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    return shuffleMode;
  }

  /**
   * Records the first fully visible row (0 when none is, since the layout manager reports -1), and
   * with a playlist its playback state name and current index. Runs in onPause and before a
   * refresh.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1)
        listIndex = 0;

      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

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
   * True only when the service is connected and holds the same list as this activity; the
   * receivers and controls use it to ignore other playlists.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null)
           && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Also forces the time visible, so stopping mid-blink does not leave it hidden.
   */
  private void stopTitleBlink() {
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier versions need no such grant, so the
   * method returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);

    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone; otherwise any phone type other than
   * PHONE_TYPE_NONE does.
   */
  private boolean isPhoneDevice() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null)
           || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expanding the refresh item's action view shows the spinner; without the item the request waits
   * in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressWhenReady = false;
  }

  /**
   * Acts only while the service holds this playlist. With a current track it loads the now-playing
   * text when the title view is not cached, shows the elapsed time, and restarts the one-second
   * updater after removing any pending run so only one chain exists; then it sets play/pause from
   * isPlaying.
   */
  private void refreshPlaybackUi() {
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        final int position = audioService.getPosition();

        if (position != -1)
          setCurrentTimeText(TimeFormatter.format(position));
        else
          setCurrentTimeText("0:00");

        if (audioService.isPlaying() && (currentTimeView != null)) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
        setCurrentTimeText("0:00");

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Registers the current playlist with the manager, then starts a SAVE to this activity's
   * playlist file.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.pridetia.britishradio.Radio93414.PlaylistManager.action.SAVE", null,
                            this, Radio93414_PlaylistManager.class);

    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93414_playlist.json");
    Radio93414_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTitleBlink() {
    if (titleBlinker != null)
      titleBlinker.start();
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position >= 0) {
      playTrack(position);

      final String eventName = getEventName();
      final String title = getActivityTitleForAnalytics();
    }
  }

  /**
   * The group id names the action and the item id carries the list position, which
   * onContextItemSelected reads back. Track info is group 6 and appears only with an item;
   * ringtone, notification, alarm and share use groups 1 to 4 and depend on their flags.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu,
                                        final int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0,
          R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && isPhoneDevice())
        menu.add(1, position, 0,
          R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(2, position, 0,
          R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(3, position, 0,
          R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, position, 0,
          R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio93414_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Back from the write-settings screen: if writing is now allowed and a request is pending,
   * continue to the storage step; otherwise drop the request. The base class receives every
   * result, this one included.
   */
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (permissionTrackType != -1))
          requestStoragePermission(permissionRequestCode, permissionTrackType);
      }
      else {
        permissionRequestCode = -1;
        permissionTrackType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play gives the service this playlist and starts the current index (0 without a playlist) as
   * player type 3; pause and stop only send the service action. Previous and next go to the
   * service when it holds this playlist; otherwise they move the playlist's own index and redraw
   * the list.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int viewId = view.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          final Intent intent
            = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

          intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
          startService(intent);

          final String eventName = getEventName();
          final String title = getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null,
                                  this, audioService.getClass());

          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass());

          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getPrevAction(), null,
                                  this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
      else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null,
                                  this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, starting from the saved or current mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's mode, or
        // from OFF with no playlist.
        final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));

            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));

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
   * The item id is the list position set in onCreateContextMenu and the group id picks the action.
   * Each known group returns true even when its checks stop the action, so only unknown groups
   * reach the base class.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int position = item.getItemId();

    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Each ringtone group first secures write-settings access, then storage permission; both
          // paths end in setRingtone with the stored position.
          if (ringtoneAllowed)
            if (canWriteSettings())
              requestStoragePermission(RINGTONE_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);

          return true;

        case 2:
          if (notificationAllowed)
            if (canWriteSettings())
              requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);

          return true;

        case 3:
          if (alarmAllowed)
            if (canWriteSettings())
              requestStoragePermission(ALARM_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);

          return true;

        case 4:
          if (shareAllowed) {
            Intent intent = null;

            // Sharing sends plain text with ACTION_SEND; when the item's text is empty it falls
            // back to the station name from ThemeColors.
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(position);

              if (audioItem != null) {
                String fromUri = describeItem(audioItem);

                if (fromUri.length() == 0)
                  fromUri
                    = getString(R.string.listening_to,
                        ThemeColors.getColorName(this, stationIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, fromUri);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();

            if (intent != null)
              startActivity(intent);
          }

          return true;

        // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch from
        // pendingInfoItem.
        case 6: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingInfoItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }

          return true;
        }

        // Downloads the track and then plays it through a PendingIntent. Both PendingIntents get
        // fresh ids from RequestCodes, because PendingIntents with equal request codes and intents
        // would otherwise be reused with stale extras.
        case 11: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);

            if ((audioItem != null) && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
              final int autoPlayIntentId = RequestCodes.next();
              final Playlist trackPlaylist = playlist;
              final String trackTitle = audioItem.title;
              final Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                          null, this, AudioService.class);

              playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

              if (trackPlaylist != null)
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                  trackPlaylist.id);

              playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio93414_PlaylistManager.getActionPrefix());

              if ((trackTitle != null) && !trackTitle.isEmpty())
                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);

              // A PendingIntent for the manager's load intent travels inside the play intent as an
              // extra.
              final Intent loadIntent
                = Radio93414_PlaylistManager.createLoadIntent(this,
                    "Radio93414_playlist.json");

              playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(),
                loadIntent, 0));

              final PendingIntent resumeIntent
                = PendingIntent.getService(this, autoPlayIntentId, playIntent, 0);

              if (resumeIntent != null) {
                // With the cache service bound, the download starts directly with the resume
                // intent; otherwise the cache service is started with a DOWNLOAD intent that
                // carries the url and the same PendingIntent.
                if (audioCacheService != null)
                  audioCacheService.startDownload(audioItem.uri, false, true,
                    resumeIntent);
                else {
                  final Intent intent
                    = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                    audioItem.uri);
                  intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                  intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                    resumeIntent);
                  startService(intent);
                }

                final String eventName = getEventName();
                final String title = getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
          return true;

        // Download only, for downloadable items that are not live streams, through the bound
        // service if present, else through a DOWNLOAD intent with auto-play false.
        case 12: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);

            if ((audioItem != null) && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {

              if (audioCacheService != null)
                audioCacheService.downloadFile(audioItem.uri);
              else {
                final Intent intent
                  = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                  audioItem.uri);
                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
          return true;

        // Cancelling needs the bound cache service; without it the action does nothing.
        case 13:
          if (playlist != null)
            if (audioCacheService != null) {
              final AudioItem audioItem = playlist.getItem(position);

              if (audioItem != null)
                audioCacheService.cancelDownload(audioItem.uri);
            }

          return true;

        // Both groups play the item at that position.
        case 14:
        case 15:
          playTrack(position);

          {
            final String eventName = getEventName();
            final String title = getActivityTitleForAnalytics();
          }
          return true;

        // Pauses only if the service holds this playlist and the selected row is its current
        // track; other rows do nothing.
        case 16:
          if ((audioService != null) && (playlist != null)
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

            startService(intent);
          }

          return true;

        // Stops under the same condition as pause.
        case 17:
          if ((audioService != null) && (playlist != null)
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

            startService(intent);
          }

          return true;

        // Resets a track's saved progress to 0. For the current track of this playlist, playback
        // also stops and the list redraws; for other rows the reset and redraw need the bound
        // cache service.
        case 18:
          if (audioService != null) {
            boolean needNotify = false;

            if (playlist != null) {
              final boolean foundPlaylist = playlist.isSameAs(audioService.getPlaylist());

              if (foundPlaylist && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();

                needNotify = true;

                if (audioCacheService != null)
                  audioCacheService.setItemProgress(playlist.getUrl(position),
                    0);
              }
              else {
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUrl(position),
                    0);
                  needNotify = true;
                }
              }

              if (needNotify) {
                final RecyclerView.Adapter adapter
                  = recyclerView.getAdapter();

                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
          }

          return true;

        // Deletes the cached file through the bound service, or through a DELETE intent when
        // unbound.
        case 19:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {

              if (audioCacheService != null)
                audioCacheService.deleteCachedFile(audioItem.uri);
              else {
                final Intent intent
                  = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                  audioItem.uri);
                startService(intent);
              }
            }
          }

          return true;
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls and list, restores dialog and refresh state, reads the auto-play extras,
   * then obtains the playlist: expandable lists go through the manager, others are built from
   * resources and shown at once. The services are bound later, in onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio93414_activity_title);

    // The controls come from a ViewStub; with NO_ID the inflated layout keeps its own root id.
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);

      if (viewStub.inflate() == null)
        viewStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);

    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1)
      stationIndex = ThemeColors.getAccentColor(this);

    boolean gettingTrackInfo = false;

    // Restores what onSaveInstanceState wrote; the keys must match those there exactly, including
    // LastBad7Html.
    if (savedInstanceState != null) {
      showingTrackInfo
        = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady
        = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction
        = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable
        = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean launchedFromNotification = false;
    final Intent intent = getIntent();

    if (intent != null) {
      // The auto-play extras count only on a fresh creation, so recreation after a rotation does
      // not restart playback.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      launchedFromNotification
        = intent.getBooleanExtra("fromNotification", false);
    }

    // A launch from a notification returns to whatever is playing instead of auto-playing.
    autoPlayPending = (savedInstanceState == null)
                      && !launchedFromNotification;

    // If the manager is idle, an expandable list is loaded from its saved file and any other list
    // is built from the four resource arrays and shown. If the manager is busy, its broadcast will
    // deliver the playlist; only the flags are set, and the spinner shows while it is expanding.
    if (!Radio93414_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable
        = Playlist.isExpandable(this, R.array.Radio93414_track_types,
            R.array.Radio93414_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // With an info dialog showing or pending the maximum age is 0; otherwise a saved playlist
        // up to 86400000 ms (24 hours) old is accepted.
        final long maxStoredAge = (!showingTrackInfo
                                  && !gettingTrackInfo) ? 86400000L
                                                        : 0L;

        loadPlaylist(maxStoredAge);
      }
      else {
        final Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);

        baseExpander.path = "Radio93414/radio_playlist_461289_504518_93414";

        final Playlist.PlaylistExpander expander
          = baseExpander.withResources(this,
              R.array.Radio93414_track_files,
              R.array.Radio93414_track_titles,
              R.array.Radio93414_track_descriptions,
              R.array.Radio93414_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // On recreation these flags come from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable
          = Playlist.isExpandable(this, R.array.Radio93414_track_types,
              R.array.Radio93414_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio93414_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager wm
      = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyToolbarColors take colours from the toolbar theme until onToolbarSwatchReady
    // supplies others.
    applyToolbarColors(-1);
  }

  /**
   * Builds the two managed dialogs. The progress dialog's cancel stops the running fetch and
   * removes the dialog; the info dialog's OK and cancel clear showingTrackInfo so onPrepareDialog
   * and onSaveInstanceState stop treating it as open. Content is filled later in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;

    switch (id) {
      case GETTING_TRACK_INFO_DIALOG: {
        final String message = getString(R.string.getting_track_info);
        final ProgressDialog progress = new ProgressDialog(this);

        progress.setMessage(message);
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });

        dialog = progress;
      }
        break;

      case TRACK_INFO_DIALOG: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                          null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog.Builder newBuilder = builder.setIcon(R.drawable.ic_note_dark)
                                                      .setView(trackInfoView)
                                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public final void onClick(final DialogInterface dialog, final int which) {
                                                            showingTrackInfo = false;
                                                          }
                                                        })
                                                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                          @Override
                                                          public final void onCancel(final DialogInterface dialog) {
                                                            showingTrackInfo = false;
                                                          }
                                                        });

        dialog = newBuilder.create();
      }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Inflates the list menu, shows share as a permanent action or removes it, and keeps the refresh
   * item only when needRefreshAction; a spinner requested before the item existed starts now. The
   * result comes from the base class's three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
        startRefreshProgress();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the info fetch and the blinker and drops the service reference; unbinding already
   * happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingInfoItem = null;
    audioService = null;

    if (titleBlinker != null)
      titleBlinker.stop();

    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and rebuilds the playlist through the manager. Shuffle items
   * set the mode silently but report unhandled, so the base class also sees them; repeat items are
   * handled only with a playlist. Share builds text from the service's now-playing text and remote
   * uri, else from the playlist's current item, else from the station name.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    boolean handled = true;

    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();

        final String eventName = getEventName();
        final String title = getActivityTitleForAnalytics();

        break;

      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off: {
        setPlaylistMode((itemId == R.id.shuffle_mode_on)
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
      }
        break;

      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
      case R.id.repeat_mode_all: {
        handled = (playlist != null) ? true : false;

        if (handled) {
          final Playlist.RepeatMode repeatMode;

          switch (itemId) {
            case R.id.repeat_mode_off:
              repeatMode = Playlist.RepeatMode.OFF;
              break;

            case R.id.repeat_mode_single:
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
              break;

            case R.id.repeat_mode_all:
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
              break;

            default:
              repeatMode = Playlist.RepeatMode.OFF;
              break;
          }

          setRepeatMode(repeatMode, null);
        }
      }
        break;

      case R.id.share: {
        String fromUri = "";

        if ((audioService != null) && audioService.hasCurrentTrack()) {
          final String trackTitle = audioService.getNowPlayingText();

          // The no_track text is not shared as a title.
          if ((trackTitle != null) && (trackTitle.length() > 0)
              && !trackTitle.equals(getString(R.string.no_track)))
            fromUri = getString(R.string.listening_to, trackTitle);

          final AudioItem currentItem = audioService.getCurrentItem();

          if ((currentItem != null) && currentItem.isRemote()) {
            if (fromUri.length() > 0)
              fromUri += " ";

            fromUri += currentItem.uri;
          }
        }
        else if (playlist != null) {
          final int index = playlist.getCurrentIndex();

          if (index != -1)
            fromUri = describeItem(playlist.getCurrentItem());
        }

        if (fromUri.length() == 0)
          fromUri
            = getString(R.string.listening_to,
                ThemeColors.getColorName(this, stationIndex));

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fromUri);
        startActivity(intent);
      }
        break;

      case R.id.stop: {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass());

          startService(intent);
        }
      }
        break;

      default:
        handled = false;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * For the info dialog: fills the title, or the no-title text, and shows artist, album, year,
   * stream status and description each with its heading and divider only when non-empty, restoring
   * the description's scroll offset. For the progress dialog: starts the fetch for
   * pendingInfoItem, using a metadata task for live streams and an asset or stream info task for
   * other items; the successful paths end in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          final String trackTitle = (trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                                                     : getString(R.string.track_has_no_title);

          textView.setText(trackTitle);
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);

        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);

        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);

        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null)
            && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null)
            && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            // Posting delays the scroll so it applies once the dialog's views have been laid out.
            if (scrollView != null)
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG)
      if (pendingInfoItem != null) {
        final AudioItem audioItem = pendingInfoItem;

        if (audioItem.type.isLiveStream()) {
          // When the uri equals lastBadHtml no fetch is made and the dialog opens without stream
          // info.
          if (isDifferentFromLastHtml(audioItem.uri)) {
            pendingInfoItem = audioItem;

            final StreamMetadataTask.Listener listener
              = new StreamMetadataTask.Listener() {
                  @Override
                  public void onMetadataLoaded(final ShoutcastInfo info, final String badHtml) {
                    // A non-null badHtml means the response could not be parsed and goes to
                    // onParseError as a reader; otherwise the info goes to showTrackInfo.
                    if (badHtml != null)
                      onParseError(new BufferedReader(new java.io.StringReader(badHtml)));
                    else
                      onResult(info);
                  }

                  
                  public void onError(final String error) {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                  }

                  
                  // Joins the response lines with single spaces, for example lines "a" and "b"
                  // give "a b", records the text in lastBadHtml, clears the fetch state, and on
                  // the main thread replaces the progress dialog with a parsing-failed toast. A
                  // read error is printed and the cleanup still runs.
                  public void onParseError(final BufferedReader reader) {
                    try {
                      final StringBuilder builder = new StringBuilder();
                      String line;

                      while ((line = reader.readLine()) != null) {
                        if (builder.length() > 0)
                          builder.append(' ');

                        builder.append(line);
                      }

                      lastBadHtml = builder.toString();
                    }
                    catch (final IOException exception) {
                      exception.printStackTrace();
                    }

                    infoTask = null;
                    pendingInfoItem = null;

                    if (handler != null)
                      handler.post(new Runnable() {
                        @Override
                        public final void run() {
                          removeDialog(GETTING_TRACK_INFO_DIALOG);
                          Toast.makeText(Radio93414.this,
                            R.string.parsing_failed,
                            Toast.LENGTH_LONG)
                            .show();
                        }
                      });
                  }

                  
                  public void onResult(final ShoutcastInfo info) {
                    showTrackInfo(audioItem, info);
                  }
                };

            // Stored in infoTask before execute so a cancel of the progress dialog can reach it.
            final StreamMetadataTask metadataTask = new StreamMetadataTask(listener);

            infoTask = metadataTask;
            metadataTask.execute(new String[] { audioItem.uri });
          }
          else
            showTrackInfo(audioItem, ShoutcastInfo.empty());
        }
        else {
          pendingInfoItem = audioItem;

          final TrackInfoTask.Listener listener
            = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoLoaded(final AudioItem details) {
                  // The item's own info is shown with the file's tags.
                  if (details == null)
                    onResult(ShoutcastInfo.empty());
                  else {
                    // A new item keeps the listed title, description, uri and type and takes
                    // artist, album and year from the file's tags; null details show the item
                    // unchanged.
                    final AudioItem tagged = new AudioItem(audioItem.title, audioItem.description, audioItem.uri, audioItem.type);

                    tagged.artist = details.artist;
                    tagged.album = details.album;
                    tagged.year = details.year;
                    showTrackInfo(tagged, ShoutcastInfo.empty());
                  }
                }

                
                // Only a non-null error message is toasted.
                public void onError(final String error) {
                  if (error != null)
                    showToast(error);
                }

                
                public void onParseError(final BufferedReader reader) {
                  showToast(getString(R.string.parsing_failed));
                }

                
                public void onResult(final ShoutcastInfo info) {
                  showTrackInfo(audioItem, info);
                }
              };

          // Assets are resolved under the playlist's folder when it has one: folder "tracks" with
          // uri "a.mp3" opens "tracks/a.mp3".
          if (audioItem.isAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

            infoTask = assetInfoTask;

            try {
              String assetPath = audioItem.uri;
              final String folder = (playlist != null) ? playlist.folder : null;

              if ((folder != null) && !"".equals(folder))
                assetPath = folder + "/" + assetPath;

              final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

              assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
            }
            catch (final IOException exception) {
              // A missing asset clears the fetch state and toasts asset_not_found on the main
              // thread.
              exception.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;

              if (handler != null)
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Toast.makeText(Radio93414.this,
                      R.string.asset_not_found,
                      Toast.LENGTH_LONG)
                      .show();
                  }
                });
            }
          }
          else {
            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

            infoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { audioItem.uri });
          }
        }
      }
      else if (handler != null)
        handler.post(new Runnable() {
          @Override
          public final void run() {
            Toast.makeText(Radio93414.this,
              R.string.no_item_selected_for_track_info,
              Toast.LENGTH_LONG)
              .show();
          }
        });
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a request started in requestStoragePermission, using the stored position; a denied or
   * empty result does nothing, and every outcome clears the pending state. Other codes go to the
   * base class.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_REQUEST_CODE:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);

        break;

      case NOTIFICATION_REQUEST_CODE:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(permissionTrackType,
            RingtoneManager.TYPE_NOTIFICATION);

        break;

      case ALARM_REQUEST_CODE:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
          grantResults);
        break;
    }

    permissionRequestCode = -1;
    permissionTrackType = -1;
  }

  /**
   * An expandable playlist is re-synced when the screen returns: a manager status of EXPANDED
   * triggers a new expansion, SAVED a load that accepts saves up to 24 hours old, and other
   * statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      final PlaylistStatus playlistStatus = Radio93414_PlaylistManager.getStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The description's scroll offset is read from the live dialog just before saving so it can be
   * restored after recreation; when no info dialog is open no offset is saved and onCreate falls
   * back to 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady",
      startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player unless it is bound or a bind is pending, binds the cache service, registers
   * three local receivers, and refreshes the controls from whatever the service reports.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // The START action with player type 3 serves as the bind intent; onServiceConnected does the
      // rest.
      final Intent intent
        = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Bound on every start and unbound on every stop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Local broadcasts from the audio service: state, now-playing text, position, track change and
    // error.
    if (audioServiceReceiver == null) {
      final IntentFilter filter
        = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");

      filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter filter
        = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter
        = new IntentFilter("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache pass, unbinds both services, unregisters the receivers, stops the elapsed-time updater
   * on both views, drops cached views and stops the spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable
        && !Radio93414_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The player is unbound only if its connection arrived; bindRequested is reset with it so the
    // next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Removing the callbacks ends the updater chain so it stops posting while the screen is
    // stopped.
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);

    if (seekBar != null)
      seekBar.removeCallbacks(progressUpdater);

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  /**
   * A primary colour of -1 leaves the controls' background alone; the accent goes to
   * applyToolbarColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int colorPrimary,
                                      final int colorAccent) {
    if (colorPrimary != -1) {
      toolbarColor = colorPrimary;

      final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(colorAccent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Listens for the ringtone service's set and error broadcasts; both actions are matched and take
   * no further step.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action));
      else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action));
    }
  }

  /**
   * Applies the manager's results. For LOADED and EXPANDED it adopts the manager's current
   * playlist with repeat OFF and the preferred shuffle mode, syncs the service and refreshes the
   * list; LOADED also saves it back and refreshes the controls, EXPANDED stops the spinner.
   * NOT_LOADED falls back to expansion, and an expanding error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean foundPlaylist = false;

        if (audioService != null) {
          final Playlist sPlaylist = audioService.getPlaylist();

          // Computed before playlist is replaced: true when the service has no playlist or holds
          // the one being superseded, so the service can be moved to the new copy below.
          foundPlaylist = (sPlaylist == null) || sPlaylist.isSameAs(playlist);
        }

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio93414_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylist();

          // foundPlaylist can only be true when audioService was non-null, so this call is reached
          // only with a service.
          if (foundPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          if (audioService != null)
            if (isPlayingThisPlaylist())
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTitleBlink();
        }
      }
      else if ("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        expandPlaylist();
      else if ("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean foundPlaylist = false;

        if (audioService != null) {
          final Playlist sPlaylist = audioService.getPlaylist();

          foundPlaylist = (sPlaylist == null) || sPlaylist.isSameAs(playlist);
        }

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio93414_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();

          if (foundPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshProgress();
      }
      else if ("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
      else if ("com.pridetia.britishradio.Radio93414.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusName
          = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // valueOf maps the status extra back to a PlaylistStatus constant and throws
          // IllegalArgumentException for an unknown name.
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Mirrors the audio service's broadcasts into the controls, ignoring every broadcast while the
   * service holds some other playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingThisPlaylist())
        return;

      if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName
          = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
        final int playerType
          = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

        // Preparing shows the new title, the pause button and 0:00; Stopped resets seek, time and
        // buttons and blanks the title unless it reads no_track; Playing refreshes from the
        // service; Paused shows play and blinks the time. valueOf throws IllegalArgumentException
        // for an unknown name and NullPointerException for a missing one.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);
            stopTitleBlink();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;

          default:
            break;
        }

        // Redraws the list after each state change so row indicators follow playback.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position from the broadcast is shown as formatted time, and on the seek bar
        // when one is cached.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          final int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes no_track; while stopped, any other text is blanked unless the title
        // already reads no_track, so a stopped player shows no stale track name.
        String trackTitle = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

        if ((trackTitle == null) || (trackTitle.length() == 0))
          trackTitle = getString(R.string.no_track);
        else if ((audioService != null)
                   && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                   && (statusText != null)
                   && !statusText.equals(getString(R.string.no_track)))
          trackTitle = "";

        setTrackTitle(trackTitle);
      }
      else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action));
      else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
        // Error text from the service replaces the track title.
        final String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Background pass that reconciles cache records with files on disk and with playback, returning
   * a Boolean that onPostExecute uses to redraw the list. The activity field must be set before
   * execute, since doInBackground dereferences it without a check. With a service, statuses follow
   * playback too; without one only the cached flags are corrected.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio93414 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        final boolean cachingEnabled = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          final boolean foundPlaylist
            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // For another playlist, AudioItem.empty() is used as the comparison item in place of the
          // service's current item.
          AudioItem currentItem = null;

          if (foundPlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();

          final int n = activity.playlist.size();

          for (int i = 0; (i < n) && !isCancelled(); i++) {
            final AudioItem playItem = activity.playlist.getItem(i);

            if (playItem != null) {
              final String url = playItem.uri;
              final boolean isCurrentItem = playItem.isSameAs(currentItem);
              final boolean hasItem
                = activity.audioCacheService.hasItem(url);

              if (hasItem) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                // A record marked cached whose file is missing, or any cached record while caching
                // is disabled, loses its flag.
                if (cacheItem.cached) {
                  final boolean hasFile = cachingEnabled
                                          && isCachedFile(activity,
                                               url);

                  if (!hasFile) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED record without the flag gains it if the file exists, else falls
                  // back to NONE.
                  final boolean hasFile = cachingEnabled
                                          && isCachedFile(activity,
                                               url);

                  if (hasFile)
                    activity.audioCacheService.setItemFlag(url, true);
                  else
                    activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.NONE);

                  changed = true;
                }

                // Read from the record fetched before the updates above.
                final CacheItem.CacheState savedState = cacheItem.state;

                // With auto-download on, queued items that are downloadable and not live streams
                // start downloading.
                if (autoDownload
                    && (savedState == CacheItem.CacheState.QUEUED)) {
                  if (playItem.isDownloadable()
                      && !playItem.type.isLiveStream())
                    activity.audioCacheService.downloadFile(playItem.uri);
                }
                else if ((savedState == CacheItem.CacheState.PLAYING)
                         || (savedState == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING record that is not the service's current track of this
                  // playlist is reset to STOPPED.
                  if (!foundPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused.
              if (foundPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.PLAYING);

                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url,
                    CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the cached flag is reconciled; continue skips records that need
          // no change, so they do not set changed.
          final int n = activity.playlist.size();

          for (int i = 0; (i < n) && !isCancelled(); i++) {
            final AudioItem playItem = activity.playlist.getItem(i);

            if (playItem != null) {
              final String url = playItem.uri;
              final boolean hasItem
                = activity.audioCacheService.hasItem(url);

              if (hasItem) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                if (cacheItem.cached) {
                  final boolean hasFile = cachingEnabled
                                          && isCachedFile(activity,
                                               url);

                  if (!hasFile)
                    activity.audioCacheService.setItemFlag(url, false);
                  else
                    continue;
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean hasFile = cachingEnabled
                                          && isCachedFile(activity,
                                               url);

                  if (hasFile)
                    activity.audioCacheService.setItemFlag(url, true);
                  else
                    activity.audioCacheService.setItemStatus(url,
                      CacheItem.CacheState.NONE);
                }
                else
                  continue;

                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only if the pass was not cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean changed = (Boolean) result;

      if (!isCancelled() && changed)
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
    }
  }
}
