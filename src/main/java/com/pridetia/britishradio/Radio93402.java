/*
 * Drives a radio-style audio screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and turns taps into intents for AudioService (play, pause, stop, skip) and
 * AudioCacheService (download, cancel, delete). Both services are bound in onStart and unbound in
 * onStop, and in the same window three local broadcast receivers update the title, time text, seek
 * bar and buttons as the player and the playlist manager report changes. Expandable playlists go
 * through Radio93402_PlaylistManager, which takes and returns the Playlist through its static
 * loaded-playlist slot. A per-track context menu adds a track info dialog, sharing, and setting a
 * track as a ringtone, notification or alarm sound once the needed permissions are granted.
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

/**
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * AudioListAdapter; refreshPlaylistView passes this activity into the adapter for all three roles.
 */
public class Radio93402 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

  /**
   * Context menu group ids. onCreateContextMenu adds each entry with the action as group id and
   * the track position as item id, and onContextItemSelected switches on the group and reads the
   * position back from the item id.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_ALL = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET = 18;
  /**
   * The storage request codes reuse the values 1 to 3 of the ringtone, notification and alarm
   * groups, so startRingtoneSave passes the ringtone type straight through as request code and
   * onRequestPermissionsResult maps it back to a RingtoneManager type.
   */
  private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
  private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
  private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills or
   * starts its work every time showDialog runs.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it about this
   * activity.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask syncTask;
  /**
   * Track info dialog state: filled by fillTrackInfo, shown by onPrepareDialog, and written to and
   * read from the saved instance state so the dialog text survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; set before the progress dialog opens and cleared by
   * showTrackInfo, cancel or load failure, so non-null means a request is in flight.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Written from the metadata task listener and compared by isNewTrackInfoUrl; it is kept across
   * recreation under the saved-state key LastBad7Html.
   */
  volatile String lastTrackInfoHtml;
  private AudioCacheService cacheService;
  private boolean serviceBound;
  private LocalBroadcastManager broadcastManager;
  private View trackInfoView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True when the playlist resources need expansion through the playlist manager; decides whether
   * onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh create that did not come from a notification; the first of
   * onServiceConnected or refreshPlaylistView that has both a playlist and the service tries to
   * start track 0 and clears it.
   */
  private boolean autoPlayOnStart;
  /**
   * Decides whether the refresh menu item is kept; true only while the playlist is expandable.
   */
  private boolean refreshNeeded;
  private boolean configChanging;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession cacheSession;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * -1 means not yet read; onCreate fills it from the theme accent colour, and the share fallback
   * text uses its colour name.
   */
  int accentColor = -1;
  /**
   * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
   * the animation once the refresh item is found, and it is saved across recreation.
   */
  private boolean progressPending;
  /**
   * The ringtone request held while permission dialogs are open; -1 in both means nothing is
   * pending, and every dialog outcome resets them to -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int textColor = -536870913;
  private int tintColor = -536870913;
  /**
   * True from the audio bindService call until onStop, so onStart does not bind a second time
   * while a connection is still on its way.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shuffleEnabled = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra on a fresh create, else -1;
   * consumed once, whether or not playback could start.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. On connect it reconciles the service's playlist with this
   * screen's, refreshes the controls and may start autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; get() can return null, which is why the
      // steps below still check audioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A paused player on this playlist shows a steady time rather than a blinking one.
      if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlaybackState() ==
                      AudioService.PlaybackState.Paused) {
        stopBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service receives this screen's playlist without autoplay. A service already
        // holding the same list is kept, and this screen adopts the service's instance so both
        // share the current index and playback state; the adapter is pointed at it too. A service
        // holding some other non-empty list is left alone.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter =
                  (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Autoplay may start only if the player is stopped, or paused on a different playlist, so
        // it never interrupts this playlist's own paused or playing track.
        boolean canStart = audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit track from the intent wins over starting at track 0. Both requests are
        // cleared even when canStart is false, so autoplay is tried once per fresh create.
        if (autoPlayTrack >= 0) {
          if (canStart) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (canStart) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Updates the seek bar and elapsed time from the service and reposts itself one second later
   * only while the service reports playing, so the chain ends by itself on pause or stop. A
   * position of -1 shows as 0:00.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      //Runs once every second when playing
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // The repost goes through the seek bar when it exists, otherwise through the time view;
          // onStop removes callbacks from both views.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L); //refresh timer every second
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L); //refresh timer every second
          }
        }
      }
    }
  };
  /**
   * Connection to AudioCacheService; on every connection it selects the file audio_cache.dat and
   * then calls mergeAndDelete with Radio93402_cache.dat.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService =
              (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio93402_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache session belongs to the connection, so it is dropped when the service goes away.
      cacheSession = null;
    }
  };
  private boolean cacheBound;
  /**
   * Each tick flips the time view between visible and invisible; blinkVisible holds the state to
   * apply on the next tick. startBlink makes the view visible when it starts the timer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(
                blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds the share and now-playing text. With title Song, artist A, no album and year 1999 the
   * inner text is Song (A, 1999); a remote item appends a space and its uri; an item with no title
   * uses its uri alone, and a null item gives an empty inner text. The result is always passed
   * through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText = title + " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) nowPlayingText += ", " + album;
            if (hasYear) nowPlayingText += ", " + year;
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) nowPlayingText += ", " + year;
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = title;
        }
        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) nowPlayingText += " ";
          nowPlayingText += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) nowPlayingText = item.uri;
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Records the request, then checks external storage permission. When the system wants a
   * rationale, a dialog asks first and its OK button requests the permission; otherwise the
   * permission is requested directly. The ringtone type is the request code, so
   * onRequestPermissionsResult finishes the job. With permission already granted the ringtone is
   * set at once.
   */
  private void startRingtoneSave(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(
                          DialogInterface dialog, int which) {
                    switch (which) {
                      // Any button other than OK, including Cancel, drops the pending request.
                      default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pending type as request code, since this listener runs
                        // later and outside the method's parameters.
                        ActivityCompat.requestPermissions(Radio93402.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRingtoneType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
      }
    } else {
      // Types 1, 2 and 3 are the ringtone, notification and alarm groups; any other value sets
      // nothing, and the pending request is cleared either way.
      switch (ringtoneType) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load Radio93402_playlist.json, passing the caller's
   * maximum age in milliseconds; callers pass 86400000 (24 hours) or 0. The outcome arrives as a
   * PlaylistManagerReceiver broadcast.
   */
  private void startPlaylistLoad(long maxAgeMilliseconds) {
    Intent intent = new Intent(
            "com.pridetia.britishradio.Radio93402.PlaylistManager.action.LOAD",
            null, this, Radio93402_PlaylistManager.class);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
            "Radio93402_playlist.json");
    intent.putExtra(
            "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Called from a task listener with the loaded data. Clearing the task and item first marks the
   * request as finished, so a later cancel or state save does not act on it. The dialog work is
   * posted to the handler, created with this activity, so it runs on that handler's looper.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not just dismissed, so the next info request builds a
          // fresh one with a fresh cancel listener.
          removeDialog(DIALOG_PROGRESS);
          fillTrackInfo(item, result);
          // A new dialog always opens at the top; only a restored dialog scrolls back to a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfoUrl(item.uri);
        }
      });
    }
  }

  /**
   * Copies the item and the stream metadata into the trackInfo fields read by onPrepareDialog.
   * With metadata, a non-empty song title is placed below the item title after two line
   * separators, for example Station, blank line, Song. The metadata block has five lines: online
   * or offline status (status nonzero means online), current and unique listeners, peak, maximum
   * and bitrate. A null result or the ShoutcastInfo.empty() instance gives an empty block, which
   * hides that section.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
    String title;
    String shoutcast;
    if (result == null || result == ShoutcastInfo.empty()) {
      title = item.title;
      shoutcast = "";
    } else {
      String separator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        title = item.title + separator + separator + result.getSongTitle();
      } else {
        title = item.title;
      }
      String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String listeners = getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners);
      String peakListeners = getString(R.string.metadata_peak_listeners,
              result.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners,
              result.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
      shoutcast = status;
      shoutcast += separator;
      shoutcast += listeners;
      shoutcast += separator;
      shoutcast += peakListeners;
      shoutcast += separator;
      shoutcast += maxListeners;
      shoutcast += separator;
      shoutcast += bitrate;
    }
    trackInfoTitle = title;
    // Artist, album and year are the item's own, which carries a file's tags once they are read.
    trackInfoArtist = item.artist;
    trackInfoAlbum = item.album;
    trackInfoYear = item.year;
    trackInfoShoutcast = shoutcast;
    trackInfoDescription = item.description;
  }

  /**
   * The same listener serves OK and Cancel, so it tells them apart by the which argument; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Reads the parent class names from the activity_000_classes array resource.
   */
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
    // Delegates to the shared ParentChecker with the material argument.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs on return from the system write-settings screen. The result code is ignored and the
   * permission is checked again; if it is now granted and a request is pending, startRingtoneSave
   * resumes it, which may still ask for storage permission. Without the permission the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        int ringtoneType = pendingRingtoneType;
        int trackIndex = pendingTrackIndex;
        if (ringtoneType != -1 && trackIndex != -1) {
          startRingtoneSave(ringtoneType, trackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands this playlist to the service and sends a play intent for
   * the current index. Previous and next go to the service when it holds this playlist, otherwise
   * only move the local current index and redraw the list. Shuffle toggles between the two modes,
   * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // The action and the target class both come from the bound service, so the intent
          // reaches the same service instance through startService.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Only the local list moves here; the service is left as it is because it holds some
          // other playlist or none.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // With no playlist the mode counts as OFF, so the tap sets ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
            break;
        }
      }
    }
  }

  /**
   * The item id is the track position added by onCreateContextMenu; -1 and unknown groups are
   * passed to the superclass. Every known group returns true whether or not it could act, for
   * example when no playlist is loaded.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      AudioItem audioItem;
      switch (item.getGroupId()) {
        case CONTEXT_MENU_RINGTONE:
          // Ringtone, notification and alarm all follow one path: the feature flag must be on,
          // then on API 23 and up the write-settings permission is needed first.
          // startWriteSettingsRequest records the request and onActivityResult resumes it after
          // the settings screen.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              startRingtoneSave(CONTEXT_MENU_RINGTONE, trackIndex);
            } else {
              startWriteSettingsRequest(CONTEXT_MENU_RINGTONE, trackIndex);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              startRingtoneSave(CONTEXT_MENU_NOTIFICATION, trackIndex);
            } else {
              startWriteSettingsRequest(CONTEXT_MENU_NOTIFICATION,
                      trackIndex);
            }
          }
          break;
        case CONTEXT_MENU_ALARM:
          if (alarmEnabled) {

            if (canWriteSettings()) {
              startRingtoneSave(CONTEXT_MENU_ALARM, trackIndex);
            } else {
              startWriteSettingsRequest(CONTEXT_MENU_ALARM, trackIndex);
            }
          }
          break;
        // Shares the selected track's text as plain text; if the built text is empty, the accent
        // colour name fills the listening_to string instead.
        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText =
                          getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual loading task, so loading always runs with the progress dialog on
        // screen.
        case CONTEXT_MENU_INFO:
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              boolean live = audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Downloads a track and has it played afterwards. Only downloadable items that are not
        // live streams qualify. A play intent for AudioService carries the track index, player
        // type, playlist id, manager prefix, optional title, and a nested PendingIntent that
        // reloads the playlist file; it is wrapped in a PendingIntent and given to the cache
        // service as the autoplay action.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream()) {
              // The system treats PendingIntents that differ only in extras as the same one, so
              // each is created with its own code from RequestCodes.next() to keep its extras from
              // being merged with an earlier one's.
              int requestId = RequestCodes.next();
              Playlist targetList = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent(
                      "com.pridetia.britishradio.audio.action.PLAY", null,
                      this, AudioService.class);
              playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                      trackIndex);
              playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE",
                      3);
              if (targetList != null) {
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                        targetList.id);
              }
              playIntent.putExtra(
                      "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio93402_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE",
                        title);
              }
              Intent loadIntent = Radio93402_PlaylistManager
                      .createLoadIntent(this, "Radio93402_playlist.json");
              playIntent.putExtra(
                      "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playActionIntent = PendingIntent.getService(this, requestId, playIntent,
                      0);
              if (playActionIntent != null) {
                // With the cache service bound the download is started directly; otherwise the
                // same request goes out as a DOWNLOAD intent with autoplay on and the play
                // PendingIntent attached.
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true,
                          playActionIntent);
                } else {
                  Intent downloadIntent = new Intent(
                          "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                          this.getApplicationContext(),
                          AudioCacheService.class);
                  downloadIntent.putExtra(
                          "com.pridetia.britishradio.extra.FROM_URI",
                          audioItem.uri);
                  downloadIntent.putExtra(
                          "com.pridetia.britishradio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra(
                          "com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                          playActionIntent);
                  this.startService(downloadIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Plain download without playback; same eligibility rules as download-and-play, and
        // autoplay is off in the intent form.
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.uri);
              } else {
                Intent downloadIntent = new Intent(
                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                        "com.pridetia.britishradio.extra.FROM_URI",
                        audioItem.uri);
                downloadIntent.putExtra(
                        "com.pridetia.britishradio.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it the request is ignored.
          if (playlist != null && cacheService != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Both play entries play only the chosen index.
        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_ALL:
          playTrack(trackIndex);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds; for any other row they do nothing.
        case CONTEXT_MENU_PAUSE:
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // On the current track, playback stops and the saved progress is set to 0 when the cache
        // service is bound. On another track only the progress is zeroed, and only when the cache
        // is bound. The list is redrawn only if something changed.
        case CONTEXT_MENU_RESET:
          if (audioService != null && playlist != null) {
            boolean reset = false;
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
              }
              reset = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
              reset = true;
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy directly when the cache service is bound, otherwise through a
        // DELETE intent to it.
        case CONTEXT_MENU_DELETE_CACHED_FILE:
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                        audioItem.uri);
                startService(deleteIntent);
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
   * Sets up the control bar and list, restores saved state, decides on autoplay, and picks where
   * the playlist comes from: an in-place build from resource arrays, or a load through the
   * playlist manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio93402_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The stub in the main layout gets the radio controls layout; setInflatedId(NO_ID) leaves
      // the inflated view without a new id. If inflation yields nothing the stub is hidden.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout must contain the recycler; later calls such as playTrack and the receivers use
    // recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ThemeColors.getAccentColor(this);
    }
    boolean hasTrackInfoArgs = false;
    // Keys must match those written in onSaveInstanceState; trackInfoItem coming back non-null
    // means a track info request was in progress before recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem =
              savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) hasTrackInfoArgs = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
              savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
              savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
              savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text goes to the title view at once, so the title does not blank out
      // while the service reconnects.
      if (statusText != null) setTrackTitle(statusText);
      progressPending =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh create; on recreation it is -1, so rotating the
      // screen does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Opening from the notification never starts track 0 on its own.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;
    // If the manager is idle: an expandable playlist is loaded with a 24 hour maximum age, or 0
    // when a track info dialog was showing or pending; a non-expandable playlist is built here
    // from the resource arrays and displayed at once. If the manager is busy, a fresh create only
    // works out expandability and the refresh animation resumes while it is expanding; its
    // broadcast will deliver the list.
    if (!Radio93402_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist
              .isExpandable(this, R.array.Radio93402_track_types,
                      R.array.Radio93402_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        startPlaylistLoad(!showingTrackInfo && !hasTrackInfoArgs ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93402/radio_playlist_461289_504518_93402";
        Playlist.PlaylistExpander resourceExpander = expander
                .withResources(this, R.array.Radio93402_track_files,
                        R.array.Radio93402_track_titles,
                        R.array.Radio93402_track_descriptions,
                        R.array.Radio93402_track_types);
        // The built playlist takes the stored shuffle mode and starts with repeat off.
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist
                .isExpandable(this, R.array.Radio93402_track_types,
                        R.array.Radio93402_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio93402_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }
    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));
    WindowManager windowMgr =
            (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowMgr.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 means no swatch title colour yet, so the text colour comes from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Built once per id by the managed-dialog mechanism. The track info view is inflated here and
   * kept in trackInfoView so onPrepareDialog can fill it every time it is shown. OK and cancel
   * both clear showingTrackInfo, so a later state save does not reopen it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_note_dark)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case DIALOG_PROGRESS:
        dialog = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running task and drops its item; removeDialog
        // discards the dialog so the next request gets a new one. If no task is stored, the cancel
        // only closes the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * The share item is kept and always shown with its icon while shuffleEnabled is true, and
   * removed otherwise. The refresh item is kept only when a refresh is possible; its reference
   * lets startRefreshAnimation find it, and an animation requested before the menu existed starts
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shuffleEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls the superclass's three-argument onCreateOptionsMenu with the inflater and the menu.
    boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info task and drops the service reference; stopping the blink timer keeps it
   * from ticking after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    stopBlink();
    super.onDestroy();
  }

  /**
   * Refresh first saves the list position and playback state, then expands the playlist again.
   * Share prefers the service's now-playing text, skipping the no_track placeholder, and appends
   * the uri of a remote item; without a service track it uses the playlist's current item, and
   * with nothing at all the accent colour name. The shuffle items set the mode but leave handled
   * false, so they are passed on to the superclass too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String nowPlayingText = "";
        // A service that has a current track speaks for what is playing, even when it holds
        // another playlist.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            nowPlayingText =
                    getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
                  ThemeColors.getColorName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat items count as handled only when a playlist exists; otherwise the superclass
        // sees them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
    }
    // An item not handled here is passed to the superclass, and its answer is returned.
    if (handled == false) {
      if (super.onOptionsItemSelected(item) == false)
        return false;
      else
        return true;
    } else {
      return true;
    }
  }

  /**
   * Saves the list position and playback state each time the screen leaves the front, and clears
   * the flag set by onRetainCustomNonConfigurationInstance.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  /**
   * Fills the track info view from the trackInfo fields each time it is shown. Artist, album,
   * year, stream metadata and description each show or hide heading, divider and text together,
   * depending on whether the field is non-empty; an empty title falls back to track_has_no_title.
   * For the progress dialog it starts the loading task instead.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(R.string.track_has_no_title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the dialog has laid out its content;
              // scrolling earlier would have no height to scroll within. trackInfoScrollY is 0 for
              // a new dialog and the saved offset after recreation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Live streams ask a metadata task for stream info, but only when isNewTrackInfoUrl accepts
      // the uri; otherwise the dialog opens at once with empty metadata. Other items are read for
      // their tags, asset items through an AssetFileDescriptor and others by uri. Without an item,
      // only an error toast is posted.
      if (trackInfoItem != null) {
        boolean isLive = trackInfoItem.type.isLiveStream();
        if (isLive) {
          String url = trackInfoItem.uri;
          if (isNewTrackInfoUrl(url)) {
            final AudioItem audioItem = trackInfoItem;
            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
              @Override
              public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                if (badHtml != null) {
                  lastTrackInfoHtml = badHtml;
                }
                showTrackInfo(audioItem, result);
              }
            };
            // The task is stored so the spinner's cancel listener and onDestroy can cancel it.
            trackInfoItem = audioItem;
            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
          }
        } else {
          final AudioItem audioItem = trackInfoItem;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(AudioItem details) {
              // A file has no station metadata: the item's own texts are shown with the file's tags.
              AudioItem tagged = audioItem;
              if (details != null) {
                tagged = new AudioItem(audioItem.title, audioItem.description, audioItem.uri, audioItem.type);
                tagged.artist = details.artist;
                tagged.album = details.album;
                tagged.year = details.year;
              }
              showTrackInfo(tagged, ShoutcastInfo.empty());

            }
          };
          AssetInfoTask assetInfoTask;
          StreamInfoTask streamInfoTask;
          trackInfoItem = audioItem;
          if (audioItem.isAsset()) {
            assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try {
              String filePath = audioItem.uri;
              // A playlist folder is prefixed to the asset path: folder radio and uri a.mp3 give
              // radio/a.mp3.
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                filePath = playlist.folder + "/" + filePath;
              }
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    String prefix = getString(R.string.track_info_loader_err_prefix);
                    String message = getString(R.string.no_track_info, audioItem.title);
                    Toast.makeText(Radio93402.this, prefix + message, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            String prefix = getString(R.string.track_info_loader_err_prefix);
            String message = getString(R.string.no_track_info_to_get);
            Toast.makeText(Radio93402.this, prefix + message, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the ringtone types passed by startRingtoneSave. A denial or an empty result
   * array (an interrupted request) sets nothing. The pending request is cleared in every case,
   * including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
   * On coming back from the stopped state an expandable playlist is refreshed by status: EXPANDED
   * expands it again, SAVED loads the saved file with a 24 hour maximum age, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio93402_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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

  /**
   * Marks a configuration change so the recreating path can tell it from an ordinary stop; onPause
   * clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info request and dialog text plus the refresh and status flags under the keys
   * onCreate reads back. The dialog's scroll offset is captured only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the cache service on every start to pair with the unbind in onStop. The audio service is
   * bound with a START intent unless already bound or binding. Each receiver is registered only
   * while its field is null; onStop unregisters and nulls them, so each start registers a fresh
   * set. audioService is not cleared in onStop, so the refresh at the end can use the reference
   * from the previous binding before the new connection arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.pridetia.britishradio.broadcast.STATE_CHANGED");
      intentFilter.addAction(
              "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction(
              "com.pridetia.britishradio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
              new IntentFilter(
                      "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
      intentFilter
              .addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
              "com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
              "com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
              "com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Reverses onStart: unbinds the cache service, saves an expandable playlist unless the manager
   * is already saving or expanding, cancels the cache sync task, unbinds the audio service,
   * unregisters the receivers and stops the progress updater.
   */
  @Override
  protected void onStop() {
    super.onStop();
    unbindService(cacheConnection);
    cacheBound = false;
    if (playlistExpandable) {
      if (!Radio93402_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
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
    // The progress updater starts again with refreshPlaybackUi on the next start.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Dropping the cached views makes them looked up again on the next start; with trackTitleView
    // null, refreshPlaybackUi writes the title afresh.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch colour of -1 means none: the control bar keeps its background and only the text
   * colours are reapplied.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(swatchTitleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid row; each entry uses its action as group id and the row
   * position as item id. The info entry appears only when the row has an item, and the ringtone
   * entry also needs isNotPhoneDevice to return true.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isNotPhoneDevice()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio93402_activity_title);
  }

  /**
   * Fixed type label for analytics; getAnalyticsEvent derives radio_event from the same word.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, which may be the same
   * object, then stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it back. A
   * null or empty message, as the menu path passes, means no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies the mode through the service and on the local playlist and stores its name under
   * REPEAT_MODE; that key is not read in this file, and playlists built or loaded here start with
   * repeat off.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * True when url is non-null and differs from the stored lastTrackInfoHtml value.
   */
  private boolean isNewTrackInfoUrl(String url) {
    return url != null && !url.equals(lastTrackInfoHtml);
  }

  /**
   * A swatch title colour of -1 means read the text colour from the toolbar theme's primary
   * colour, when the theme attribute resolves to a non-zero id. The text colour is then applied to
   * the play, pause and stop icons and to the title and time text.
   */
  private void applyThemeColors(int swatchTitleColor) {
    if (swatchTitleColor == -1) {
      final int toolbarThemeId = ThemeUtils
              .resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != Menu.NONE) {
        textColor = ThemeUtils
                .getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
      }
    } else {
      textColor = swatchTitleColor;
    }
    tintColor = textColor;
    final int toolbarThemeId = ThemeUtils
            .resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != Menu.NONE) {
      tintColor = ThemeUtils
              .getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, which
   * reports back to SetRingtoneReceiver. It needs mounted external storage, a playlist and a valid
   * index. Live streams are refused, and the ringtone type is refused when isNotPhoneDevice
   * returns false. The item, playlist folder and type go in the intent.
   */
  private void setRingtone(final int position, int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position) ? playlist
                .getItem(position) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
          } else {
            if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                      R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            } else {
              Intent intent =
                      new Intent(this, SetRingtoneService.class);
              intent.putExtra(
                      "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM",
                      item);
              intent.putExtra(
                      "com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                      playlist.folder);
              intent.putExtra(
                      "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                      type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type));
      Toast.makeText(this, message,
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the time view up on first use, since onStop does not keep it from being needed before
   * controls exist.
   */
  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Moves the playlist's current index first so the list highlights the row, then plays only when
   * the adapter has an item at that position and the service is present. trackTitleView is cleared
   * so refreshPlaybackUi writes the new title. If the service is not bound yet, the play intent
   * doubles as the bind intent.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item =
            (adapter != null ? adapter.getItem(position) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Remembers the text in statusText so it can be saved and restored and compared against the
   * no_track placeholder.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static String getAnalyticsEvent() {
    return ("Radio".toLowerCase() + "_event");
  }

  /**
   * Puts a new playlist shell with the asset path and the stored shuffle mode into the manager's
   * static slot, then sends EXPAND with the resource array ids and the file name and asks for a
   * save afterwards. The result returns as a PLAYLIST_EXPANDED broadcast, which stops the refresh
   * animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
            "com.pridetia.britishradio.Radio93402.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio93402_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio93402/radio_playlist_461289_504518_93402";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio93402_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93402_track_files);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93402_track_titles);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93402_track_descriptions);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93402_track_types);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
            "Radio93402_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter once and later only swaps its playlist. It scrolls to the listIndex saved
   * by savePlaybackState, then makes the same single autoplay attempt as onServiceConnected, using
   * the same stopped-or-paused-elsewhere rule. With no autoplay request it returns early and
   * leaves autoPlayOnStart untouched.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter listAdapter = new AudioListAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio93402);
      recyclerView.setAdapter(listAdapter);
    } else {
      AudioListAdapter adapter =
              (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylists =
                playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts when the service is stopped, or when it is paused on a different
        // playlist.
        if (audioService.isStopped() ||
                audioService.isPaused() && !samePlaylists) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean samePlaylists =
                playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                audioService.isPaused() && !samePlaylists) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * Asks the cache service for the local path of the name and checks that the file exists; a
   * missing cache service or a null or empty name gives false.
   */
  private boolean isCachedFile(String pathName) {
    boolean cached = false;
    if (cacheService != null && pathName != null &&
            pathName.length() > 0) {
      String filePath = cacheService.getFilePath(pathName);
      File file = new File(filePath);
      cached = file.exists();
    }
    return cached;
  }

  /**
   * A named preferences file, unlike the per-activity getPreferences file that holds the list
   * position and playback state.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
            MODE_PRIVATE);
  }

  /**
   * A stored mode name wins; Enum.valueOf throws IllegalArgumentException if the stored name is no
   * longer a constant. Without one it falls back to the local playlist's mode, then the service's,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
    if (storedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, with -1 (none fully visible) stored as 0, and the
   * playlist's playback state and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState",
                    playlist.playbackState.name());
            editor.putInt("currentTrack",
                    playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist the same as this screen's, whether or not it is
   * playing; most control and broadcast paths are gated on it.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Needs the time view to exist; the view is made visible as the timer starts.
   */
  private void startBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlink() {
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so the answer is true
   * there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Records the request and explains the need; OK opens the system write-settings screen for this
   * package, and onActivityResult picks up on return. Any other outcome drops the request.
   */
  private void startWriteSettingsRequest(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                    startActivityForResult(intent,
                            REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Reconciles this playlist with the service's before handing it over. If the service's list does
   * not match this.playlist and is not the same as the given one, it returns and the service keeps
   * its list. Otherwise it finds the playing track: the service list's current index when that row
   * is the service's current item, else a search by item and then by uri, applied only if valid.
   * The playback state is copied, then the service receives the playlist.
   */
  private void attachPlaylistToService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (servicePlaylist.matches(
                this.playlist) == false) {
          if (servicePlaylist.isSameAs(playlist) == false) return;
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || AudioItem.areSame(
                  servicePlaylist.getItem(index),
                  audioService.getCurrentItem()) == false) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1)
                index = playlist.indexOfUri(currentItem.uri);
            }
          }
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }
        playlist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Returns true when the telephony service reports a phone type other than PHONE_TYPE_NONE, and
   * also when that service is unavailable.
   */
  private boolean isNotPhoneDevice() {
    boolean isPhoneDevice = true;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      isPhoneDevice = (telephonyManager.getPhoneType() !=
              TelephonyManager.PHONE_TYPE_NONE);
    }
    return isPhoneDevice;
  }

  /**
   * One Toast is reused, so rapid mode toggles replace its text instead of queueing toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Expands the refresh item's action view; if the menu is not built yet the request is remembered
   * in progressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Looks the seek bar up on first use, then shows zero progress and 0:00.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Collapses the refresh item and also clears a pending start, so a menu built later does not
   * start an animation for finished work.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Only touches the controls when the service holds this playlist. With a track loaded, the title
   * is written only if the title view was dropped, and the time shows the position or 0:00. A
   * playing service gets the progress chain restarted one second out, after removing any pending
   * run so two chains never overlap.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingPlaylist()) {
      boolean loaded = audioService.hasCurrentTrack();
      if (loaded) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        setCurrentTimeText(currentPosition != -1 ?
                TimeFormatter.format(currentPosition) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager takes the playlist through its static slot rather than the intent, so the slot is
   * set before the SAVE intent goes out.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
            "com.pridetia.britishradio.Radio93402.PlaylistManager.action.SAVE", null, this,
            Radio93402_PlaylistManager.class);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
            "Radio93402_playlist.json");
    Radio93402_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause is shown only while playing with the service holding this playlist; in every other case
   * play is shown instead.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean canControlPlayback = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canControlPlayback) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (canControlPlayback) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR"
              .equals(action)) {
      }
    }
  }

  /**
   * Updates the controls from player broadcasts, ignoring every broadcast unless the service holds
   * this playlist. State changes update the buttons, blinking and progress, then redraw the list
   * so its rows reflect the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist() == false) return;
      if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra(
                "com.pridetia.britishradio.extra.STATE");
        int playerType = intent.getIntExtra(
                "com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
        // The state name must be a PlaybackState constant; Enum.valueOf throws on an unknown name
        // and on a missing extra.
        AudioService.PlaybackState playbackState =
                AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Passing true still shows pause, since the guard above already confirmed the service
            // holds this playlist.
            updatePlayPauseButtons(true);
            startBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // Playing restarts the progress chain through refreshPlaybackUi and blinks the time.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            startBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            stopBlink();
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startBlink();
            // On stop the title is cleared unless it already shows the no_track placeholder.
            if (statusText != null && statusText.equals(
                    getString(R.string.no_track)) == false) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position defaults to 0 when the extra is missing.
        if (seekBar != null) {
          int startTime =
                  intent.getIntExtra(
                          "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(startTime);
          setCurrentTimeText(TimeFormatter.format(startTime));
        } else {
          int position =
                  intent.getIntExtra(
                          "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra(
                "com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. While stopped, a real title is blanked
        // unless the placeholder is already shown: with statusText Song and new text Song, the
        // title becomes empty.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() ==
                AudioService.PlaybackState.Stopped && statusText != null &&
                statusText.equals(getString(R.string.no_track)) == false) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
        String message =
                intent.getStringExtra(
                        "com.pridetia.britishradio.extra.ERROR_MESSAGE");
        // An error message replaces the title; a missing message leaves the title as it is.
        if (message != null) setTrackTitle(message);
      }
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with repeat
   * off and the stored shuffle mode, reconcile it with the service and redisplay it. NOT_LOADED
   * falls back to expanding the resources. ERROR stops the refresh animation only for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Decided before the local playlist is replaced: the service gets the new list only if it
        // has none or holds the old local one.
        boolean replaceServicePlaylist = false;
        if (audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
            replaceServicePlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio93402_PlaylistManager.getLoadedPlaylist();
        if (loadedList != null) {
          // The manager's playlist becomes this screen's playlist, replacing any earlier instance.
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();
          // The newly loaded list is written back through the manager right away.
          savePlaylist();
          if (replaceServicePlaylist) {
            // audioService is non-null here because replaceServicePlaylist is set only when it
            // was.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused player on the new list keeps a steady time display.
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            stopBlink();
          }
        }
      } else if ("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      } else if ("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean replaceServicePlaylist = false;
        if (audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
            replaceServicePlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio93402_PlaylistManager.getLoadedPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();
          // No save here: expandPlaylist already asked the manager to save after expanding.
          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.pridetia.britishradio.Radio93402.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String extra =
                intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.STATUS");
        // The status name must be a PlaylistStatus constant; valueOf throws on an unknown one, and
        // a missing extra is skipped.
        PlaylistStatus status = null;
        if (extra != null) {
          status = PlaylistStatus.valueOf(extra);
        }
        if (status != null) {
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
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
   * Brings cache records in line with the files on disk and the player's state on a background
   * thread, and redraws the list on the main thread if any record changed. activity must be set
   * before execute, since doInBackground reads it first.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio93402 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean playlistMatches;
        boolean cacheEnabled;
        int size;
        AudioItem currentItem;
        String url;
        AudioItem audioItem;
        boolean updatedItem;
        CacheItem cacheItem;
        boolean cachedFile;
        CacheItem.CacheState cacheItemStatus;
        AudioCacheService cacheService;
        CacheItem.CacheState cacheState;
        // With the service present, each row is checked. A cached flag whose file is missing, or
        // with caching off, is cleared. A DOWNLOADED record gets the flag when the file exists,
        // else state NONE. A QUEUED record is downloaded when auto-download is on and the item is
        // downloadable and not live. PLAYING or STREAMING on a row that is not the service's
        // current item becomes STOPPED.
        cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          playlistMatches =
                  (activity.playlist
                          .isSameAs(activity.audioService.getPlaylist()));
          // When the service holds another playlist, every row is skipped by the playlistMatches
          // check further down, so no row receives a playback state.
          currentItem = (playlistMatches ?
                  activity.audioService.getCurrentItem() : AudioItem
                  .empty());
          size = activity.playlist.size();
          updated = false;
          for (int i = 0; i < size && (isCancelled() == false); i++) {
            audioItem = activity.playlist.getItem(i);
            if (audioItem == null) continue;
            url = audioItem.uri;
            updatedItem = (audioItem.isSameAs(currentItem));
            if (activity.cacheService.hasItem(url)) {
              cacheItem = activity.cacheService.getItem(url);
              if (cacheItem.cached) {
                cachedFile =
                        ((cacheEnabled && activity.isCachedFile(url)) ?
                                true : false);
                if (cachedFile == false) {
                  activity.cacheService.setItemFlag(url, false);
                  updated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                cachedFile =
                        ((cacheEnabled && activity.isCachedFile(url)) ?
                                true : false);
                if (cachedFile) {
                  activity.cacheService.setItemFlag(url, true);
                } else {
                  activity.cacheService.setItemStatus(url,
                          CacheItem.CacheState.NONE);
                }
                updated = true;
              }
              cacheItemStatus = cacheItem.state;
              if (autoDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() &&
                        (audioItem.type.isLiveStream() == false)) {
                  activity.cacheService.downloadFile(audioItem.uri);
                }
              } else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
                      cacheItemStatus == CacheItem.CacheState.STREAMING) {
                if ((playlistMatches == false) ||
                        (updatedItem == false)) {
                  activity.cacheService.setItemStatus(url,
                          CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
            }
            // Only the service's current track gets its state from the player: STREAMING or
            // PLAYING while playing, PAUSED while paused; in any other player state it keeps its
            // record.
            if (playlistMatches == false || updatedItem == false) {
              continue;
            }
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                cacheService = activity.cacheService;
                cacheState = CacheItem.CacheState.STREAMING;
              } else {
                cacheService = activity.cacheService;
                cacheState = CacheItem.CacheState.PLAYING;
              }
            } else if (activity.audioService.isPaused()) {
              cacheService = activity.cacheService;
              cacheState = CacheItem.CacheState.PAUSED;
            } else {
              continue;
            }
            cacheService.setItemStatus(url, cacheState);
            updated = true;
          }
        } else {
          // Without the service only the file checks run: a cached flag whose file is gone is
          // cleared, and a DOWNLOADED record is flagged or reset to NONE. For example, a cached
          // record whose file was deleted is unflagged and counts as an update.
          size = activity.playlist.size();
          updated = false;
          for (int i = 0; i < size && (isCancelled() == false); i++) {
            audioItem = activity.playlist.getItem(i);
            if (audioItem == null) continue;
            url = audioItem.uri;
            if (activity.cacheService.hasItem(url)) {
              cacheItem = activity.cacheService.getItem(url);
              if (cacheItem.cached) {
                cachedFile =
                        ((cacheEnabled && activity.isCachedFile(url)) ?
                                true : false);
                if (cachedFile) {
                  continue;
                }
                activity.cacheService.setItemFlag(url, false);
              } else {
                cacheItemStatus = cacheItem.state;
                if (cacheItemStatus != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                cachedFile =
                        ((cacheEnabled && activity.isCachedFile(url)) ?
                                true : false);
                if (cachedFile) {
                  activity.cacheService.setItemFlag(url, true);
                } else {
                  activity.cacheService.setItemStatus(url,
                          CacheItem.CacheState.NONE);
                }
              }
              updated = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // The Boolean tells onPostExecute whether any record changed.
      return (new Boolean(updated));
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      if (isCancelled() == false) {
        if (updated && activity.recyclerView != null) {
          RecyclerView.Adapter adapter =
                  activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
