/*
 * Shows one radio station playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to a bound AudioService. A second binding to
 * AudioCacheService serves the download, cancel and delete menu actions. The playlist is either
 * built at once from resource arrays or obtained from a playlist manager service;
 * PlaylistManagerReceiver turns that service's loaded and expanded broadcasts into a new playlist,
 * which syncServicePlaylist shares with the audio service. onStart binds both services and
 * registers three local receivers, and onStop undoes each of them and saves the playlist.
 * AudioServiceReceiver and the progress and blink timers update the title, time and buttons only
 * while the service plays this same playlist. Context menu entries fetch track info behind a
 * progress dialog, share a "listening to" text, or set a track as ringtone, notification or alarm
 * sound once the needed permissions are granted.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio93267 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean sEnabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached,
   * passing the "material" key.
   */
  private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

  /**
   * Background colour taken from onToolbarSwatchReady and painted onto the music controls bar; it
   * is only replaced when the swatch colour is not -1.
   */
  private int toolbarColor;

  /**
   * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
   * as "StatusText" and reapplied in onCreate, and the Stopped and now-playing handlers compare it
   * with the no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * Taken from the binder in playerConnection and cleared in onDestroy; it stays null until the
   * first connection, so nearly every use is guarded by a null check.
   */
  private AudioService audioService;

  private Radio93267.AudioServiceReceiver audioServiceReceiver;

  private boolean cacheBound;

  /**
   * Set by cacheConnection. When it is null, the download and delete menu actions fall back to
   * starting AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService cacheService;

  private Radio93267.SetRingtoneReceiver ringtoneReceiver;

  private Radio93267.PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  private Radio93267.CacheSyncTask cacheTask;

  /**
   * Root view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog fills
   * its fields and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the track info dialog. It is read from the live dialog when state is
   * saved, reset to 0 for each newly shown dialog, and reapplied through a posted scrollTo once
   * the dialog has been laid out.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo fields hold the text of the track info dialog, are filled by
   * setShoutcastTrackInfo and survive recreation through the saved bundle; a null or empty value
   * hides that section of the dialog.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose info is being fetched: set by the track info menu entry, cleared on result, error
   * or cancel. It is saved as "GettingTrackInfo", so a recreated activity knows a fetch was under
   * way.
   */
  AudioItem pendingItem;

  /**
   * Running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared when a result or error arrives.
   */
  TrackInfoTask activeTask;

  /**
   * URI of the last live stream whose metadata fetch returned an error page. A new request for the
   * same stream then shows the dialog with empty info instead of fetching again. Being volatile, a
   * write made from another thread is visible to the main thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a playlist that the playlist manager must load or
   * expand; only then is the playlist saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * True only on a fresh launch that did not come from a notification. It is consumed by whichever
   * of onServiceConnected and updateRecyclerAdapter first sees both a playlist and a connected
   * service.
   */
  private boolean autoPlayOnStart;

  /**
   * Set when the framework asks for a retained instance and cleared again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action from the options menu; null before the menu is built or when needRefresh
   * removed that entry.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers that the refresh animation should run while the menu item is not yet available, so
   * onCreateOptionsMenu can start it later; it is saved across recreation.
   */
  private boolean progressActive;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set only for playlists the
   * manager expands.
   */
  private boolean needRefresh;

  /**
   * True while the track info dialog is up; the dialog's OK and cancel handlers clear it. At
   * creation it shortens the playlist reload age to 0.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown in the list. After a connection or a sync it may be the very instance the audio
   * service holds, so changing its index or modes affects the service too.
   */
  private Playlist playlist;

  private CacheSession cacheLoader;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView titleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * Set from ThemeColors.getAccentColor when still -1; the share actions pass it to
   * ThemeColors.getColorName for the fallback "listening to" text.
   */
  int sourceId = -1;

  /**
   * Request code 1, 2 or 3 of a ringtone action waiting on a permission dialog, or -1 when none is
   * waiting.
   */
  private int permissionRequestCode = -1;

  /**
   * Despite the name, this holds the playlist index of the item to set, later passed as the first
   * argument to setRingtone; -1 means nothing is pending.
   */
  private int pendingRingtoneType = -1;

  /**
   * Refreshed from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a quick series of shuffle or repeat messages replaces
   * its text instead of queueing new toasts.
   */
  private Toast toast = null;

  /**
   * Both colours are replaced by applyThemeColors, first in onCreate and again when the toolbar
   * swatch is ready.
   */
  private int primaryColor = -536870913;

  private int secondaryColor = -536870913;

  /**
   * serviceBound reflects the live connection. bindRequested stops onStart from binding again
   * while a bind is still pending; onStop resets both after unbinding.
   */
  private boolean serviceBound = false;

  private boolean bindRequested = false;

  private boolean ringtoneMenuEnabled = false;

  private boolean notificationMenuEnabled = false;

  private boolean alarmMenuEnabled = false;

  private boolean shareMenuEnabled = true;

  private boolean shareActionEnabled = true;

  /**
   * Visibility the next blink tick applies to the time view; each tick flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so posted work runs on the main thread. Task callbacks use it to
   * touch dialogs and toasts.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at creation.
   */
  private int lastRotation = -1;

  /**
   * Track index from the "AutoPlayTrack" launch extra on a fresh creation, otherwise -1; a value
   * of 0 or more takes precedence over autoPlayOnStart.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; if get() yields null, the null checks below
      // skip the playlist sync.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      hasTimeDisplay();
      // Refreshes title, time and buttons at once in case the service is already playing this
      // playlist.
      updatePlaybackUi();
      // A service already paused on this playlist brings back the blinking time display.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds an equivalent playlist, the activity adopts the
          // service's instance and rebinds the adapter to it, so the current index and state are
          // shared rather than copied.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCachingEnabled());
            isCachingEnabled();
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist or an empty one is handed the activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
        }

        isCachingEnabled();
        // A track index passed in the launch intent wins over plain auto-start; both flags are
        // cleared so a later reconnect does not restart playback. Either starts only when the
        // service is stopped, or paused on another playlist.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }

        if (autoPlayOnStart) {
          if (canAutoPlay) {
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

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio93267_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the session tied to the lost cache service.
      cacheLoader = null;
      isCachingEnabled();
    }
  };

  // Toggles the elapsed time display on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        // Flipping after applying the value makes ticks alternate; for example, with blinkVisible
        // false the view goes invisible and the next tick makes it visible again.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second and reposts itself only while the service reports playing, so
   * the loop ends by itself once playback pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none yet, and the label falls back to "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // It reposts through the seek bar when one exists, otherwise through the time view
            // below.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }

        hasTimeDisplay();
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(formatTime(position));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text as "title (artist, album, year)", leaving out empty parts, and adds the
   * URI for remote items. It passes the result through the listening_to string, so an empty text
   * still gives that string's own wording.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // For example, title "Song" with artist "A", no album and year "1999" gives "Song (A,
        // 1999)"; with only an album "B" it gives "Song (B)"; with no extra detail the title stays
        // bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          StringBuilder builder;
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              builder = new StringBuilder();
              details = builder.append(details).append(year).toString();
            }
          } else {
            details += album;
            if (hasYear) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          }

          title = details + ")";
        }

        // Remote items get their URI after a space, as in "Song (A) " followed by the URI; local
        // items give the title alone.
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, text);
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm and map to ringtone types
   * 1, 2 and 4, the values getRingtoneTypeName accepts. The code and item index are stored first
   * so that the dialog buttons and onRequestPermissionsResult can resume or clear the request.
   */
  private void setRingtoneWithPermission(int requestCode, int itemIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When a rationale is due, a dialog explains the request first. OK (-1, BUTTON_POSITIVE)
      // asks the system with the stored code, while Cancel (-2) or dismissal clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showAlertDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
                Radio93267.this.permissionRequestCode = -1;
                Radio93267.this.pendingRingtoneType = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Radio93267.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio93267.this.permissionRequestCode);
                return;
              default:
                Radio93267.this.permissionRequestCode = -1;
                Radio93267.this.pendingRingtoneType = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio93267.this.permissionRequestCode = -1;
            Radio93267.this.pendingRingtoneType = -1;
          }
        });
        return;
      }

      // Without a rationale the system prompt appears at once; its answer arrives in
      // onRequestPermissionsResult under the same request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // With the permission already held the ringtone is set now; for example, request code 3 sets
    // item itemIndex as alarm sound (type 4).
    switch (requestCode) {
      case 1:
        this.setRingtone(itemIndex, 1);
        break;
      case 2:
        this.setRingtone(itemIndex, 2);
        break;
      case 3:
        this.setRingtone(itemIndex, 4);
        break;
      default:
        break;
    }

    this.permissionRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
   * through unchanged. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.pridetia.britishradio.Radio93267.PlaylistManager.action.LOAD", null, this, Radio93267_PlaylistManager.class);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93267_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Clears the fetch state first, then posts the dialog work to the main thread: it removes
   * progress dialog 3, fills the info fields, resets the scroll offset and shows dialog 2.
   */
  private void showTrackInfoDialog(final AudioItem item, final AudioItem tags, final ShoutcastInfo info) {
    this.activeTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio93267.this.removeDialog(3);
          Radio93267.this.setShoutcastTrackInfo(item, tags, info);
          Radio93267.this.trackInfoScrollY = 0;
          Radio93267.this.showingTrackInfo = true;
          Radio93267.this.showDialog(2);
          Radio93267.this.isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields. Rich info is shown only for an info object that is not the one
   * ShoutcastInfo.empty() returns (compared by reference); otherwise the title alone is kept and
   * the listener section is left empty, which hides it.
   */
  private void setShoutcastTrackInfo(AudioItem item, AudioItem tags, ShoutcastInfo info) {
    String shoutcastText;
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // For example, item title "Station" and song "Tune" become "Station", a blank line, then
        // "Tune".
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }

      // Five lines: online or offline (any non-zero status counts as online), current and unique
      // listeners, peak listeners, maximum listeners, and bitrate.
      shoutcastText = new StringBuilder()
          .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year come from the tags read, else are blanked so fields from an earlier
    // dialog do not show up beside this item.
    this.trackInfoArtist = (tags != null) ? tags.artist : "";
    this.trackInfoAlbum = (tags != null) ? tags.album : "";
    this.trackInfoYear = (tags != null) ? tags.year : "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to the activity's playlist and to the service's one, which may be the same
   * object, and stores it under PLAYLIST_MODE. getShuffleMode reads that key first, so the choice
   * also reaches later expansions and loads.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Updates the service, the activity's playlist and the REPEAT_MODE preference; a null or empty
   * message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument (-1 for OK, -2
   * for Cancel); dismissing the dialog goes to the cancel listener.
   */
  private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when playing is true and the service plays this very playlist; otherwise
   * play is shown. For example, while the service plays another station's playlist, play stays
   * visible. The buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && this.isPlayingCurrentPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isSeekBarEnabled() {
    return false;
  }

  /**
   * Returns false without a cache service or for a null or empty path; otherwise checks whether
   * the file exists at the location the cache service maps the path to.
   */
  private boolean cachedFileExists(String path) {
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
  }

  /**
   * Returns false for a null URL, and also for the stream recorded in lastBadHtml.
   */
  private boolean isDifferentFromLastHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * On OK it opens the system screen that lets this package modify settings, using request code
   * 50. onActivityResult then checks the grant and re-enters setRingtoneWithPermission, which
   * handles the storage permission as a second step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    this.showAlertDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            Radio93267.this.permissionRequestCode = -1;
            Radio93267.this.pendingRingtoneType = -1;
            return;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
            Radio93267.this.startActivityForResult(intent, 50);
            return;
          default:
            Radio93267.this.permissionRequestCode = -1;
            Radio93267.this.pendingRingtoneType = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio93267.this.permissionRequestCode = -1;
        Radio93267.this.pendingRingtoneType = -1;
      }
    });
  }

  // Keeps the playlist held by the audio service in step with a newly loaded one.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service plays something other than the activity's playlist, it keeps it unless
        // that playlist is the same as the new one. A station the user has left keeps playing
        // undisturbed.
        if (!currentPlaylist.matches((Object) this.playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is kept only if it still points at the service's current item;
          // otherwise the item is looked up in the new playlist, first as an item and then by URI.
          // For example, a current item that moved from row 2 to row 5 after a reload yields 5.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1 or one out of range leaves the new playlist's own index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The service's playing, paused or stopped state is copied onto the new playlist whenever
        // the service holds a playlist, matching or not.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      // Reached when the service had no playlist or the checks above passed; from here on the
      // service holds the new instance.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored; the Toast is created once with empty text and then only
   * updated and shown.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private static boolean hasTimeDisplay() {
    return true;
  }

  /**
   * A colour of -1 means the primary colour comes from the toolbar theme attribute, if one
   * resolves. The secondary colour is the theme's accent, with the primary as the argument given
   * when it cannot be read. Play, pause and stop are tinted with the primary colour, as are the
   * title and time texts.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeAttr));
      }
    } else {
      this.primaryColor = color;
    }

    this.secondaryColor = this.primaryColor;
    int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeAttr), this.primaryColor);
    }

    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.primaryColor);
    }

    ImageView stopView = (ImageView) this.findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream and, for ringtone type 1, that the device has
   * telephony. Each failing check shows a toast instead. Only then does it start
   * SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setRingtone(int itemIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // Only type 1, the ringtone, needs telephony; notification and alarm sounds go ahead on
          // any device.
          if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the time view up lazily and skips the text when the layout has none.
   */
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  /**
   * The index is set on the activity's playlist first. Playback starts only if the adapter has an
   * item there and the service is connected; it then receives this playlist and a play intent
   * naming the track.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text again,
      // since it sets the title only while this view is null.
      this.titleView = null;
      // When not yet bound, the bind is started and onServiceConnected refreshes the UI instead.
      if (!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      this.updatePlaybackUi();
    }
  }

  /**
   * statusText is stored even when no title view exists, so the text survives recreation through
   * the saved bundle.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; 3 and any other value throw
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameRes;
    switch (ringtoneType) {
      case 1:
        nameRes = R.string.ringtone;
        break;
      case 2:
        nameRes = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
        nameRes = R.string.alarm_sound;
    }

    return this.getString(nameRes);
  }

  /**
   * Evaluates to "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a new playlist with the current shuffle mode and repeat OFF as the manager's current
   * playlist. It then asks the manager to fill it from the resource arrays and save it under the
   * playlist file name. The result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh
   * animation runs, or is deferred, meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.pridetia.britishradio.Radio93267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93267_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio93267/radio_playlist_461289_504518_93267";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    Radio93267_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93267_track_files);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93267_track_titles);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93267_track_descriptions);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93267_track_types);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93267_playlist.json");
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.updateRefreshMenuItem();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist. It then scrolls
   * to the "listIndex" row saved by savePlaybackState. When the service is connected it consumes
   * the auto-play flags; otherwise they wait for onServiceConnected.
   */
  private void updateRecyclerAdapter() {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93267));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    if (this.playlist != null && this.audioService != null) {
      // A launch track index wins over plain auto-start. Either plays only when the service is
      // stopped, or paused on a different playlist, and the flags are cleared in any case.
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayOnStart) {
          return;
        }

        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(0);
        }
      }

      this.autoPlayOnStart = false;
    }
  }

  /**
   * Shared preferences file holding the playlist and repeat modes; list position and track are
   * kept separately in this activity's own preferences.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
    SharedPreferences preferences = this.getAudioPreferences();
    String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      // valueOf throws IllegalArgumentException if the stored name is no longer a ShuffleMode
      // constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, the playlist's playback state and its current index in
   * this activity's preferences. When no row is fully visible, -1 becomes 0. It runs in onPause
   * and before a refresh, so the list reopens at the same place.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Gate for most UI updates: true only when the service and playlist both exist and the service's
   * playlist isSameAs this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Forces the time view back to visible, so a blink stopped on its hidden phase does not leave
   * the time blank.
   */
  private void stopBlinking() {
    if (this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 no runtime grant exists for writing system settings, so it is treated as held.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A null TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a phone
   * radio, returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * With the menu item present the action view is expanded at once; without it progressActive is
   * set, so onCreateOptionsMenu starts the animation when the item appears.
   */
  private void updateRefreshMenuItem() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressActive = false;
    } else {
      this.progressActive = true;
    }
  }

  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  /**
   * Collapses the refresh action if present and always clears the deferred flag.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.progressActive = false;
  }

  /**
   * Acts only while the service plays this playlist. The title is set only when titleView is null,
   * which is why callers clear it to force a refresh. Any pending progress tick is removed before
   * posting a new one, so at most one update loop runs on the time view.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
      if (this.audioService.hasCurrentTrack()) {
        if (this.titleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * The intent carries only the file name; the playlist itself reaches the manager through
   * setCurrentPlaylist, which must come before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pridetia.britishradio.Radio93267.PlaylistManager.action.SAVE", null, this, Radio93267_PlaylistManager.class);
    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93267_playlist.json");
    Radio93267_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void startBlinking() {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0) {
      return;
    }

    this.playTrack(index);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * The group id selects the action and the item id carries the playlist index, which
   * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
   * alarm sound and 4 share. The ringtone entry appears only on devices with telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneMenuEnabled && this.hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio93267_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettingsPermission uses. If the settings grant is now
    // held and a request is pending, the storage permission step runs next; otherwise the pending
    // request is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
          this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingRingtoneType);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // Play hands the activity's playlist to the service and plays its current index, or index 0
    // when there is no playlist.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
        this.startService(intent);
        getEventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous and next drive the service only while it plays this playlist; otherwise they just
      // move the playlist's cursor and redraw the list without starting playback.
      if (this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
      if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      } else {
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The switch starts from the playlist's current mode, so each tap moves to the next one.
      Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
      // example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          return;
        default:
          return;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 carries no playlist index, so the item goes to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Track info: remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
    // fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          item.type.isLiveStream();
          this.pendingItem = item;
          this.showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        if (this.ringtoneMenuEnabled) {
          // Ringtone, notification and alarm first need the right to modify system settings.
          // Without it a dialog leads to the system screen, and the storage permission check
          // follows afterwards.
          if (this.canWriteSettings()) {
            this.setRingtoneWithPermission(1, itemId);
            return true;
          }

          this.requestWriteSettingsPermission(1, itemId);
          return true;
        }
        return true;
      case 2:
        if (this.notificationMenuEnabled) {
          if (this.canWriteSettings()) {
            this.setRingtoneWithPermission(2, itemId);
            return true;
          }

          this.requestWriteSettingsPermission(2, itemId);
          return true;
        }
        return true;
      case 3:
        if (this.alarmMenuEnabled) {
          if (this.canWriteSettings()) {
            this.setRingtoneWithPermission(3, itemId);
            return true;
          }

          this.requestWriteSettingsPermission(3, itemId);
          return true;
        }
        return true;
      case 4:
        if (this.shareMenuEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              String text = this.buildListeningText(item);
              // If the built text is empty, the share falls back to a listening_to text naming
              // sourceId's colour name.
              String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.sourceId)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            this.startActivity(shareIntent);
            return true;
          }
        }
        return true;
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          // Download then play: applies only to downloadable items that are not live streams. A
          // play PendingIntent carrying the track, player type, playlist id, manager prefix, title
          // and a playlist reload PendingIntent goes to the cache service, to fire once the
          // download completes.
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // PendingIntents match on action, component and request code, not on extras, so a
            // fresh request code keeps each item's play intent from reusing an earlier one; the
            // reload intent gets its own code too.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93267_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
            }

            Intent loadIntent = Radio93267_PlaylistManager.createLoadIntent(this, "Radio93267_playlist.json");
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise AudioCacheService is started
              // with a DOWNLOAD intent carrying the URI and the autoplay PendingIntent.
              if (this.cacheService != null) {
                this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                this.startService(downloadIntent);
              }

              getEventName();
              this.getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          // Download only, with the same downloadable and not-live checks and no autoplay.
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (this.cacheService != null) {
              this.cacheService.downloadFile(item.uri);
              return true;
            }

            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
            return true;
          }
        }
        return true;
      case 13:
        // Cancelling a download works only through a bound cache service; without one the entry
        // does nothing.
        if (this.playlist != null && this.cacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.cacheService.cancelDownload(item.uri);
            return true;
          }
        }
        return true;
      case 14:
      case 15:
        this.playTrack(itemId);
        getEventName();
        this.getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop reach the service only when this item is the current one of the playlist
        // the service is playing.
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        return true;
      case 18:
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          // Resets the item's stored progress to 0. If it is the item now playing, playback stops
          // first; the list is redrawn when anything changed.
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.cacheService != null) {
              this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
            }
            changed = true;
          } else if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            if (this.cacheService != null) {
              // Deletes the cached file directly, or through a DELETE intent when the cache
              // service is not bound.
              this.cacheService.deleteCachedFile(item.uri);
              return true;
            }

            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
            this.startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order matters below: the controls stub is inflated before the buttons are looked up, and
    // the recycler and layout manager exist before the playlist is built and bound.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio93267_activity_title);
    ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated layout keeps its own root id rather than taking one from the stub.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.sourceId == -1) {
      this.sourceId = ThemeColors.getAccentColor(this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means an info fetch was running, which counts as restoring the track
      // info dialog.
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = this.getIntent();
    boolean fromNotification;
    if (intent != null) {
      // The launch track index is honoured only on a fresh creation, so a rotation does not
      // restart it.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }

    // Auto-start applies only to a fresh launch that did not come from a notification.
    this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // delivers the playlist later.
    if (!Radio93267_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93267_track_types, R.array.Radio93267_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        // The maximum age is 86400000 ms, one day, or 0 while the track info dialog is shown or
        // being restored.
        this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist the manager need not expand is built straight from the resource arrays with
        // the stored shuffle mode and repeat OFF, then bound to the list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93267/radio_playlist_461289_504518_93267";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio93267_track_files, R.array.Radio93267_track_titles, R.array.Radio93267_track_descriptions, R.array.Radio93267_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = this.getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.updateRecyclerAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Chained assignment: needRefresh and playlistExpandable both receive the isExpandable
        // result.
        this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93267_track_types, R.array.Radio93267_track_files);
      }

      // An expansion already under way restarts the refresh animation, deferred if the menu is not
      // built yet.
      if (Radio93267_PlaylistManager.isExpanding(this)) {
        this.updateRefreshMenuItem();
      }
    }

    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this
    // activity is shown.
    this.setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }

    // Theme colours apply until onToolbarSwatchReady supplies new ones.
    this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info, dialog 3 the indeterminate progress shown while the info is
    // fetched.
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is shown.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio93267.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio93267.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next request builds a fresh one.
            if (Radio93267.this.activeTask != null) {
              Radio93267.this.activeTask.cancel(true);
              Radio93267.this.activeTask = null;
              Radio93267.this.pendingItem = null;
              Radio93267.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is enabled the share action is always shown in the toolbar with its icon;
    // otherwise it is removed.
    if (this.shareActionEnabled) {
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

    // The refresh entry stays only for expandable playlists, and a deferred animation starts now
    // that the item exists.
    if (this.needRefresh) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        this.updateRefreshMenuItem();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled so it cannot post dialogs to a destroyed activity.
    if (this.activeTask != null) {
      this.activeTask.cancel(true);
      this.activeTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        // This entry always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first, so the expanded playlist reopens at the same row.
        this.savePlaybackState();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries count as handled only when a playlist exists; otherwise they pass to the
        // base class.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        String shareText = "";
        // Prefers the service's now-playing text unless it is the no_track placeholder, appending
        // the URI for remote items. Without a current service track it uses the playlist's current
        // item, and when everything is empty the colour-name fallback.
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, title);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildListeningText(this.playlist.getCurrentItem());
        }

        String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.sourceId)) : shareText;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle entries apply the mode but report unhandled, so the base class still
        // receives them.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here covers every way of leaving, since onPause always runs before the activity stops
    // or is destroyed.
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section shows its heading, divider and text only when its value is non-empty; otherwise
    // all three are hidden.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to the track_has_no_title string.
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout; the saved offset is reapplied only when a
              // description is shown, since only that case scrolls.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio93267.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live streams fetch stream metadata. A stream whose last fetch returned an error page
        // skips the fetch and shows the dialog with empty info.
        if (item.type.isLiveStream()) {
          if (this.isDifferentFromLastHtml(item.uri)) {
            this.pendingItem = item;
            StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
              @Override
              public final void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                // A non-null badHtml takes the error path; otherwise a null info shows the
                // could_not_get_show_info toast.
                if (badHtml != null) {
                  onTrackInfoError(item.uri, badHtml);
                } else {
                  onTrackInfoResult(item.uri, info);
                }
              }

              public final void onTrackInfoResult(String url, ShoutcastInfo info) {
                if (info != null) {
                  Radio93267.this.showTrackInfoDialog(item, null, info);
                } else if (Radio93267.this.handler != null) {
                  Radio93267.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio93267.this.removeDialog(3);
                      Toast.makeText(Radio93267.this, R.string.could_not_get_show_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }

              public final void onTrackInfoError(String url, final String message) {
                // Recording the URI stops the next request for this stream from fetching again.
                Radio93267.this.lastBadHtml = item.uri;
                Radio93267.this.pendingItem = null;
                Radio93267.this.activeTask = null;
                if (Radio93267.this.handler != null) {
                  Radio93267.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Radio93267.this.removeDialog(3);
                      String text = Radio93267.this.getString(R.string.could_not_get_show_info) + ":\n\n" + message;
                      Toast.makeText(Radio93267.this, text, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            StreamMetadataTask loader = new StreamMetadataTask(shoutcastListener);
            this.activeTask = loader;
            loader.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfoDialog(item, null, ShoutcastInfo.empty());
          return;
        }

        this.pendingItem = item;
        TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
          @Override
          public final void onTrackInfoLoaded(AudioItem details) {
            // A non-null result is passed on with an empty ShoutcastInfo as a success marker; a
            // null result passes null info and ends in the failure toast.
            onTrackInfoResult(item.uri, details, (details != null) ? ShoutcastInfo.empty() : null);
          }

          public final void onTrackInfoResult(String url, AudioItem details, ShoutcastInfo info) {
            if (info != null) {
              // For non-live items the item's own title and description are shown with the tags
              // read; only a null result counts as failure.
              Radio93267.this.showTrackInfoDialog(item, details, ShoutcastInfo.empty());
            } else if (Radio93267.this.handler != null) {
              Radio93267.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio93267.this.removeDialog(3);
                  Toast.makeText(Radio93267.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                }
              });
            }
          }

          public final void onTrackInfoError(String url, final String message) {
            Radio93267.this.pendingItem = null;
            Radio93267.this.activeTask = null;
            if (Radio93267.this.handler != null) {
              Radio93267.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio93267.this.removeDialog(3);
                  String text = Radio93267.this.getString(R.string.could_not_get_track_info) + ":\n\n" + message;
                  Toast.makeText(Radio93267.this, text, Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        };
        // Asset items are opened from the APK assets. For example, folder "audio" and URI "a.mp3"
        // open "audio/a.mp3", while a null or empty folder opens "a.mp3" itself.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(trackListener);
          this.activeTask = assetTask;
          try {
            String url = item.uri;
            String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.activeTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio93267.this.removeDialog(3);
                  Toast.makeText(Radio93267.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }

        // Other non-live items are read from their URI by a stream task.
        StreamInfoTask streamTask = new StreamInfoTask(trackListener);
        this.activeTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }

      // With no pending item, for example after a cancelled fetch, the progress dialog is closed
      // with a failure toast.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio93267.this.removeDialog(3);
            Toast.makeText(Radio93267.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 come from setRingtoneWithPermission and set types 1, 2 and 4. A result of 0
    // is PERMISSION_GRANTED, and an empty result array, as from an interrupted request, sets
    // nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.pendingRingtoneType, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.pendingRingtoneType, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(this.pendingRingtoneType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after every result, granted or not.
    this.permissionRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only playlists the manager maintains react here. An EXPANDED status repeats the expansion,
    // SAVED reloads with a one-day maximum age, and other statuses do nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio93267_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is stored only while an info fetch is running; its presence tells onCreate
    // to restore the info state.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is kept in memory.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The player service is bound with a START intent unless a connection exists or one is
    // pending; the cache service is bound at every start.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered once, while its field is null; onStop unregisters it and clears
    // the field.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Radio93267.AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Radio93267.SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Radio93267.PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    // On a restart audioService may still hold the earlier service, so the controls refresh before
    // the new connection arrives; on a first start it is null and nothing happens.
    this.updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved through the manager unless the manager is already saving or expanding.
    if (this.playlistExpandable && !Radio93267_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinding also clears bindRequested, so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    this.unbindService(this.cacheConnection);
    this.cacheBound = false;

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Stop the progress updates and the paused blink; onServiceConnected starts them again once
    // onStart binds.
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    this.stopBlinking();
    // Clearing the cached views makes the next updatePlaybackUi look them up again and fetch the
    // title afresh from the service.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls colour unchanged; the foreground goes to
    // applyThemeColors, where -1 means the theme colour.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Whether the service should follow is decided before the playlist field is replaced, so it
      // compares the service's playlist with the old playlist: it follows when it has none or the
      // same one.
      boolean followService = false;
      if ("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (Radio93267.this.audioService != null
            && (Radio93267.this.audioService.getPlaylist() == null || Radio93267.this.audioService.getPlaylist().isSameAs(Radio93267.this.playlist))) {
          followService = true;
        }

        // A loaded playlist always starts with repeat OFF and with the shuffle mode from
        // getShuffleMode.
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio93267.this.getShuffleMode();
        Playlist loadedPlaylist = Radio93267_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio93267.this.playlist = loadedPlaylist;
          Radio93267.this.playlist.repeatMode = repeatMode;
          Radio93267.this.playlist.shuffleMode = shuffleMode;
          Radio93267.this.syncServicePlaylist(Radio93267.this.playlist);
          Radio93267.this.updateRecyclerAdapter();
          Radio93267.this.savePlaylist();
          // A service that follows is handed the new instance even when syncServicePlaylist
          // returned early.
          if (followService) {
            Radio93267.this.audioService.setPlaylist(Radio93267.this.playlist);
            Radio93267.this.audioService.playerType = 3;
          }

          isSeekBarEnabled();
          hasTimeDisplay();
          Radio93267.this.updatePlaybackUi();
          if (Radio93267.this.audioService != null && Radio93267.this.isPlayingCurrentPlaylist()
              && Radio93267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Radio93267.this.startBlinking();
          }

          isCachingEnabled();
        }
        return;
      }

      if ("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing saved playlist triggers a fresh expansion from the resource arrays.
        Radio93267.this.expandPlaylist();
        return;
      }

      if ("com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Radio93267.this.audioService != null
            && (Radio93267.this.audioService.getPlaylist() == null || Radio93267.this.audioService.getPlaylist().isSameAs(Radio93267.this.playlist))) {
          followService = true;
        }

        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio93267.this.getShuffleMode();
        Playlist expandedPlaylist = Radio93267_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Radio93267.this.playlist = expandedPlaylist;
          Radio93267.this.playlist.repeatMode = repeatMode;
          Radio93267.this.playlist.shuffleMode = shuffleMode;
          Radio93267.this.syncServicePlaylist(Radio93267.this.playlist);
          Radio93267.this.updateRecyclerAdapter();
          if (followService) {
            Radio93267.this.audioService.setPlaylist(Radio93267.this.playlist);
            Radio93267.this.audioService.playerType = 3;
          }

          isCachingEnabled();
        }

        // The refresh animation stops after an expansion broadcast whether or not a playlist came
        // with it.
        Radio93267.this.stopRefreshAnimation();
        return;
      }

      if (!"com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.pridetia.britishradio.Radio93267.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status string is not a PlaylistStatus name; only ERROR_EXPANDING
          // changes the UI, by stopping the animation.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio93267.this.stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this one are ignored, so another station's playback
      // never drives these controls.
      if (!Radio93267.this.isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
        intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new now-playing text, the pause button and a zeroed time while the
          // track loads.
          case Preparing:
            if (Radio93267.this.audioService != null) {
              Radio93267.this.setTrackTitle(Radio93267.this.audioService.getNowPlayingText());
            }
            Radio93267.this.updatePlayPauseButtons(true);
            Radio93267.this.stopBlinking();
            if (Radio93267.this.seekBar != null) {
              Radio93267.this.seekBar.setProgress(0);
            }
            Radio93267.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Radio93267.this.resetProgress();
            Radio93267.this.updatePlayPauseButtons(false);
            Radio93267.this.stopBlinking();
            // On stop the title is blanked, except when it already shows the no_track placeholder.
            if (Radio93267.this.statusText != null
                && !Radio93267.this.statusText.equals(Radio93267.this.getString(R.string.no_track))) {
              Radio93267.this.setTrackTitle("");
            }
            break;
          case Playing:
            isSeekBarEnabled();
            hasTimeDisplay();
            Radio93267.this.updatePlaybackUi();
            Radio93267.this.updatePlayPauseButtons(true);
            Radio93267.this.stopBlinking();
            break;
          // Pause shows the play button and starts the blinking time display.
          case Paused:
            Radio93267.this.updatePlayPauseButtons(false);
            Radio93267.this.startBlinking();
            break;
          default:
            break;
        }

        // After any state change the list is redrawn so rows can show the new state.
        RecyclerView.Adapter adapter = Radio93267.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions go to the seek bar and time label when a seek bar exists, otherwise to the
        // label alone.
        if (Radio93267.this.seekBar != null) {
          int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
          Radio93267.this.seekBar.setProgress(position);
          Radio93267.this.setCurrentTimeText(formatTime(position));
          return;
        }

        hasTimeDisplay();
        int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
        Radio93267.this.setCurrentTimeText(formatTime(position));
        return;
      }

      if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty one is blanked while the service is stopped
        // and the title is not the placeholder; for example, a stopped service announcing "Song"
        // leaves the title empty.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (Radio93267.this.audioService != null && Radio93267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Radio93267.this.statusText != null
              && !Radio93267.this.statusText.equals(Radio93267.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Radio93267.this.getString(R.string.no_track);
        }

        Radio93267.this.setTrackTitle(nowPlaying);
        return;
      }

      if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
          && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
        // A playback error message replaces the title; TRACK_CHANGED and other actions change
        // nothing here.
        String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio93267.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of each playlist item in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    Radio93267 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, samePlaylist being false already marks every
          // PLAYING or STREAMING record as STOPPED and skips the status block, so the placeholder
          // item does not matter.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A record flagged cached loses the flag when caching is off or its file is gone.
                // For example, a flagged item whose file was removed from storage becomes
                // uncached.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cachedFileExists(url))) {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(url)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when auto download is on and the item is
                // downloadable and not a live stream.
                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item mirrors the player: STREAMING or PLAYING while playing, PAUSED
              // while paused, and untouched when the player is neither.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a connected player only the cached flags and DOWNLOADED records are
          // reconciled; play states are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(url)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(url)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when a record changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
